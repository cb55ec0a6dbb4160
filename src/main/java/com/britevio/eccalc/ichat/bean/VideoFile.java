package com.britevio.eccalc.ichat.bean;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A recorded or saved video of the owner, shown by the local video screen.
 */
@DatabaseTable(tableName = "video_file")
public class VideoFile {

    /**
     * generatedId lets the database assign _id when the row is created; new objects leave it at 0.
     */
    @DatabaseField(generatedId = true)
    private int _id;
    /**
     * ownerId is indexed so reading one owner's videos need not scan the table.
     */
    @DatabaseField(index = true)
    private String ownerId;
    /**
     * filePath is only a string, and nothing in this class checks that the file exists.
     */
    @DatabaseField
    private String filePath;
    @DatabaseField
    private String desc;
    /**
     * fileSize and fileLength are separate longs with no unit given here.
     */
    @DatabaseField
    private long fileSize;
    @DatabaseField
    private long fileLength;
    /**
     * createTime is a String, unlike the long times of the other rows here, so ordering by this
     * column sorts it as text, not as a number.
     */
    @DatabaseField
    private String createTime;

    public int get_id() {
        return _id;
    }

    public void set_id(int _id) {
        this._id = _id;
    }

    public String getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(String ownerId) {
        this.ownerId = ownerId;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public long getFileLength() {
        return fileLength;
    }

    public void setFileLength(long fileLength) {
        this.fileLength = fileLength;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }
}
