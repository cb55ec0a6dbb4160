/*
 * Builds a RemoteRequest for uploading or fetching media files. It takes its URL from the shared
 * ServerConfig's kxmediafile link, uses command id 11, sets the given file list as keys, and falls
 * back to Request_HttpFileDEF when no request type is given.
 */
package com.briribex.data.request;

import com.briribex.activity.application.ApplicationBase;
import com.briribex.common.net.RemoteRequest;
import com.briribex.data.config.ServerConfig;

import java.util.List;

public class MediaRequestFactory
{
	
	// 创建媒体文件请求
	public static RemoteRequest createMediaFileRequest(List<String> mediaFiles, RemoteRequest.RequestType requestType)
	{
		RemoteRequest request = new RemoteRequest();
		ServerConfig serverConfig = ServerConfig.getInstance(ApplicationBase.getInstance().getApplicationContext());
		request.setUrl(serverConfig.getUrlHead("kxmediafile"));
		request.setCommandId(11);

		request.setKeys(mediaFiles);
		if(requestType == null)
			request.setRequestType(RemoteRequest.RequestType.Request_HttpFileDEF);
		else
			request.setRequestType(requestType);
		return request;
	}

}
