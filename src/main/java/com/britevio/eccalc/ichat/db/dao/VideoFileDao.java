package com.britevio.eccalc.ichat.db.dao;

import com.britevio.eccalc.ichat.bean.VideoFile;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Videos the owner recorded or saved, newest first.
 */
public class VideoFileDao {

    private static VideoFileDao instance;
    private final Dao<VideoFile, Integer> videoFileDao;

    public static synchronized VideoFileDao getInstance() {
        if (instance == null) {
            instance = new VideoFileDao();
        }
        return instance;
    }

    private VideoFileDao() {
        videoFileDao = DaoSupport.createDao(VideoFile.class);
    }

    public boolean addVideoFile(VideoFile videoFile) {
        try {
            return videoFileDao.create(videoFile) == 1;
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        }
    }

    public boolean deleteVideoFile(VideoFile videoFile) {
        try {
            return videoFileDao.delete(videoFile) == 1;
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        }
    }

    public List<VideoFile> getVideoFiles(String ownerId) {
        try {
            return videoFileDao.queryBuilder().orderBy("_id", false).where().eq("ownerId", ownerId).query();
        } catch (SQLException e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
    }
}
