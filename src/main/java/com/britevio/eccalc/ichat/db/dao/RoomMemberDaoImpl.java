/*
 * Gives ORMLite a DAO type for RoomMember rows keyed by Integer; the constructor only passes the
 * connection source and table config on to BaseDaoImpl.
 */
package com.britevio.eccalc.ichat.db.dao;

import com.britevio.eccalc.ichat.bean.RoomMember;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;

import java.sql.SQLException;

public class RoomMemberDaoImpl extends BaseDaoImpl<RoomMember, Integer> {
    public RoomMemberDaoImpl(ConnectionSource connectionSource, DatabaseTableConfig<RoomMember> config) throws SQLException {
        super(connectionSource, config);
    }
}
