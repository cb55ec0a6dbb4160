package com.britevio.eccalc.ichat.bean;

import com.britevio.eccalc.ichat.MyApplication;
import com.britevio.eccalc.ichat.db.dao.TableConstantDao;
import java.util.List;

/**
 * A region (country, province, city, district) of the constants table. The default province and
 * city are the ones the app located the user in (set by setDefaultProvince/setDefaultCity); the
 * default district is the first district of a city; the default country is the logged-in user's.
 */
public class Area {

    private int id;
    private int parent_id;
    private String name;
    private int type;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getParent_id() {
        return parent_id;
    }

    public void setParent_id(int parent_id) {
        this.parent_id = parent_id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    private static Area defaultProvince;
    private static Area defaultCity;

    public Area() {
    }

    public Area(int id, String name) {
        this.id = id;
        this.name = name;
    }

    /** The logged-in user's country, else 0. */
    public static int getDefaultCountyId() {
        MyApplication app = MyApplication.getApp();
        User user = app == null ? null : app.getLoginUser();
        return user == null ? 0 : user.getCountryId();
    }

    public static Area getDefaultProvince() {
        return defaultProvince;
    }

    public static void setDefaultProvince(Area province) {
        defaultProvince = province;
    }

    public static Area getDefaultCity() {
        return defaultCity;
    }

    public static void setDefaultCity(Area city) {
        defaultCity = city;
    }

    /** The first district of the city, or null when the table lists none. */
    public static Area getDefaultDistrict(int cityId) {
        List<TableConstant> districts = TableConstantDao.getInstance().getSubConstants(cityId);
        if (districts == null || districts.isEmpty()) {
            return null;
        }
        TableConstant first = districts.get(0);
        Area area = new Area(first.getId(), first.getName());
        area.setParent_id(cityId);
        return area;
    }
}
