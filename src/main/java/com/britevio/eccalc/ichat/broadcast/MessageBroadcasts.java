/*
 * Sends chat-related broadcasts through the given Context, each a new Intent built on one of the
 * action constants. UpdateUnReadReceiver compares incoming actions against the two count
 * constants, so changing one of those literals changes which broadcasts it reacts to. Unlike the
 * other broadcast helpers, this class provides no filter factory, so receivers build their own
 * filters from these constants.
 */
package com.britevio.eccalc.ichat.broadcast;

import android.content.Context;
import android.content.Intent;

/**
 * @功能描述: 聊天消息广播
 */

public class MessageBroadcasts {
	public static final String ACTION_MSG_UI_UPDATE = "com.britevio.eccalc.ichat.action.msg_ui_update";
	public static final String ACTION_MSG_CHAT_UPDATE = "com.britevio.eccalc.ichat.action.msg_chat_update";
	public static final String ACTION_MSG_NUM_UPDATE = "com.britevio.eccalc.ichat.intent.action.msg_num_update";
	public static final String ACTION_MSG_NUM_RESET = "com.britevio.eccalc.ichat.action.msg_num_reset";

	public static final String ACTION_CHANGE_MSG_STATE = "com.britevio.eccalc.ichat.action.CHANGE_MESSAGE_STATE";

	/**
	 * 发送聊天消息更新刷新消息界面
	 */
	public static void sendMessageUiUpdate(Context ctx) {
		Intent intent = new Intent(ACTION_MSG_UI_UPDATE);
		ctx.sendBroadcast(intent);
	}

	/**
	 * 发送聊天消息更新刷新聊天界面
	 */
	public static void sendChatUpdate(Context ctx){
		Intent intent = new Intent(ACTION_MSG_CHAT_UPDATE);
		ctx.sendBroadcast(intent);
	}

	/**
	 * 清空消息栏消息角标
	 */
	public static void sendMessageNumReset(Context ctx){
		Intent intent = new Intent(ACTION_MSG_NUM_RESET);
		ctx.sendBroadcast(intent);
	}

	/**
	 * 刷新消息栏消息角标数据
	 * @param bIncreaseOrADecrease  true:表示消息数目增加，false:表示消息数目减少
	 */
	public static void sendMessageNumUpdate(Context ctx, boolean bIncreaseOrADecrease, int count){
		// The receiver reads both extras with a default of 0, so a missing operation counts as an
		// increase and a missing count as zero.
		Intent intent = new Intent(ACTION_MSG_NUM_UPDATE);
		intent.putExtra("count", count);
		// The direction goes out as an int extra (0 or 1) rather than a boolean, which matches
		// what UpdateUnReadReceiver reads with getIntExtra.
		if(bIncreaseOrADecrease){
			intent.putExtra("operation", 0);
		}else{
			intent.putExtra("operation", 1);
		}
		ctx.sendBroadcast(intent);
	}

	/**
	 * 刷新消息的状态
	 * @param packetId 消息的唯一ID
	 */
	public static void sendMessageStateChange(Context ctx, String packetId){
		Intent intent = new Intent(ACTION_CHANGE_MSG_STATE);
		intent.putExtra("packetId", packetId);
		ctx.sendBroadcast(intent);
	}
}
