package com.britevio.eccalc.ichat.view.sectormenu;

/**
 * These callbacks are for the sector menu. position identifies the chosen item.
 */
public interface SectorMenuListener {
    /**
     * 当用户选择了某个菜单项
     *
     * @param position 被选中的菜单项位置
     */
    void onItemSelected(int position);

    /**
     * 菜单已开启
     */
    void onOpen();

    /**
     * 菜单已收起
     */
    void onClose();
}
