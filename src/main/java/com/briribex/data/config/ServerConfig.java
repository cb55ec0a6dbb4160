/*
 * Reads server hosts, link URL heads, share-platform settings and several single-value settings
 * from the raw resource ResourceUtil resolves for "config", parses it as XML with DOM and serves
 * the values through getters. The constructor loads everything once. getInstance keeps the first
 * instance it builds, so the Context passed on later calls is ignored. Repeated server, link and
 * share elements are keyed by their type attribute, and each single-value section keeps only its
 * last element. Any exception while loading is swallowed, leaving whatever had been filled in up
 * to that point.
 */
package com.briribex.data.config;

import android.content.Context;

import com.briribex.common.util.ResourceUtil;
import com.briribex.common.util.StringUtil;
import com.briribex.data.bean.Server;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 系统配置管理器.<br>
 */
public class ServerConfig {

    private Context context;
    /**
     * Set by the first getInstance call and never replaced; objects built directly through the
     * public constructor are not stored here.
     */
    private static ServerConfig instance;
    
    /**
     * Keyed by each server element's type attribute; links and shares are keyed the same way.
     */
    private Map<String, Server> hosts = new HashMap<String, Server>();
    /**
     * Each single-value field starts as a fresh Server, so when its tag is absent or loading fails
     * first, the getters read that empty object.
     */
    private Server crash = new Server();
    private Map<String, Server> links = new HashMap<String, Server>();
    private Server shape = new Server();
    private Server dbConfig = new Server();
    private Server kxSplit = new Server();
    private Server shapeImage = new Server();
    private Server kxMsgSplit = new Server();
    private Server kxHeart = new Server();
    private Map<String, Server> shares = new HashMap<String, Server>();     

    /**
     * Never filled by loadConfig, so getDefaultShare returns this object as constructed.
     */
    private Server defaultShare = new Server(); 
    
    /**
     * 构造方法.<br>
     * 读取本地的配置文件。
     */
    public ServerConfig(Context context) {
        this.context = context;
        // Runs on the caller's thread, and the whole resource is read and parsed before the
        // constructor returns.
        loadConfig();
    }
    
    public static ServerConfig getInstance(Context context) {
        if(instance == null) {
            instance = new ServerConfig(context);
        } 
        return instance;
    }
    
    private void loadConfig() {
        InputStream inStream = null;
        try{
    		// If opening or parsing throws, the catch below leaves every field at its initial
    		// value.
    		inStream = context.getResources().openRawResource(ResourceUtil.getRawId(context, "config"));  
    		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();  
    		// getElementsByTagName below finds matching elements at any depth under the root, in
    		// document order.
    		org.w3c.dom.Document document = factory.newDocumentBuilder().parse(inStream);  
    		Element root = document.getDocumentElement();  
    		
    		// 处理host内容
    		NodeList serverList = root.getElementsByTagName("server");
    		for (int i = 0; i < serverList.getLength(); i++) {
    			 Node serverNode = serverList.item(i);
    			 Element server = (Element)serverNode;
    			 String type = server.getAttribute("type");
    			 String host = server.getAttribute("host");
    			 String port = server.getAttribute("port");
    			 Server kxserver = new Server();
    			 kxserver.setHost(host);
    			 // A port that is missing (getAttribute returns "") or empty defaults to 80, and
    			 // "8080" gives 8080. A non-numeric port throws NumberFormatException, and the
    			 // outer catch then skips this and every later section.
    			 kxserver.setPort(StringUtil.isEmpty(port)?80:Integer.valueOf(port));
    			 kxserver.setType(type);
    			 // A duplicate type replaces the earlier entry, so the last server element of that
    			 // type is kept.
    			 hosts.put(type, kxserver);
    		}
    		// 处理崩溃类
    		NodeList crashList = root.getElementsByTagName("crash");
    		for (int i = 0; i < crashList.getLength(); i++) {
	    		 Node crashNode = crashList.item(i);
	    		 Element e = (Element)crashNode;
	    		 String className = e.getAttribute("classname");
	    		 // Each element builds a new Server, so only the last crash element's classname is
	    		 // kept. The other single-value sections below behave the same way.
	    		 crash = new Server();
	    		 crash.setClassName(className);
    		}
    		// 处理链接部分
    		NodeList linkList = root.getElementsByTagName("link");
    		for (int i = 0; i < linkList.getLength(); i++) {
    			 Node linkNode = linkList.item(i);
    			 Element server = (Element)linkNode;
    			 String type = server.getAttribute("type");
    			 String urlhead = server.getAttribute("urlhead");
    			 Server linkServer = new Server();
    			 linkServer.setType(type);
    			 linkServer.setUrlhead(urlhead);
    			 links.put(type, linkServer);
    		}
    		// 处理图片部分
    		NodeList shapeList = root.getElementsByTagName("shape");
    		for (int i = 0; i < shapeList.getLength(); i++) {
	    		 Node shapeNode = shapeList.item(i);
	    		 Element e = (Element)shapeNode;
	    		 String bgresname = e.getAttribute("shapebgresname");
	    		 shape = new Server();
	    		 shape.setShapeBgResName(bgresname);
    		}
    		// 处理shapeimage部分
    		NodeList shapeImageList = root.getElementsByTagName("shapeimage");
    		for (int i = 0; i < shapeImageList.getLength(); i++) {
    			 Node shapeImageNode = shapeImageList.item(i);
    			 Element e = (Element)shapeImageNode;
    			 String type = e.getAttribute("shapetype");
    			 String radis = e.getAttribute("shaperadius");
    			 shapeImage = new Server();
    			 shapeImage.setShapeRadius(radis);
    			 shapeImage.setShapeType(type);
    		}
    		// 处理db config部分
    		NodeList dbConfigList = root.getElementsByTagName("dbconfig");
    		for (int i = 0; i < dbConfigList.getLength(); i++) {
    			 Node dbNode = dbConfigList.item(i);
    			 Element e = (Element)dbNode;
    			 String dbName = e.getAttribute("dbname");
    			 String appflag = e.getAttribute("appflag");
    			 String logdir = e.getAttribute("logdir");
    			 dbConfig = new Server();
    			 dbConfig.setDbname(dbName);
    			 dbConfig.setAppflag(appflag);
    			 dbConfig.setLogdir(logdir);
    		}
    		// 处理kx分隔符部分
    		NodeList kxsplitList = root.getElementsByTagName("kxsplit");
    		for (int i = 0; i < kxsplitList.getLength(); i++) {
	    		 Node splitNode = kxsplitList.item(i);
	    		 Element e = (Element)splitNode;
	    		 String split = e.getAttribute("splitsign");
	    		 kxSplit = new Server();
	    		 kxSplit.setSplitSign(split);
    		}
    		// 处理kx消息分割部分 
    		NodeList kxmsgsplitList = root.getElementsByTagName("kxmsgsplit");
    		for (int i = 0; i < kxmsgsplitList.getLength(); i++) {
	    		 Node kxmsgsplitNode = kxmsgsplitList.item(i);
	    		 Element e = (Element)kxmsgsplitNode;
	    		 String split = e.getAttribute("msgsplit");
	    		 kxMsgSplit = new Server();
	    		 kxMsgSplit.setMsgsplit(split);
    		}
    		// 处理kx心跳包部分 
    		NodeList kxheartList = root.getElementsByTagName("kxheart");
    		for (int i = 0; i < kxheartList.getLength(); i++) {
    			 Node kxheartNode = kxheartList.item(i);
    			 Element e = (Element)kxheartNode;
    			 String secondtime = e.getAttribute("secondtime");
    			 String cmdid = e.getAttribute("cmdid");
    			 kxHeart = new Server();
    			 kxHeart.setKxhearttime(secondtime);
    			 kxHeart.setKxheartcmdid(cmdid);
    		}
    		// 处理share部分
    		NodeList shareList = root.getElementsByTagName("share");
    		for (int i = 0; i < shareList.getLength(); i++) {
    			 Node shareNode = shareList.item(i);
    			 Element server = (Element)shareNode;
    			 String type = server.getAttribute("type");
    			 String appid = server.getAttribute("appid");
    			 String scope = server.getAttribute("scope");
    			 String redirecturl = server.getAttribute("redirecturl");
    			 String parterid = server.getAttribute("parterid");
    			 String sign =server.getAttribute("sign");
    			 String secret = server.getAttribute("secret");
    			 Server kxserver = new Server();
    			 kxserver.setType(type);
    			 kxserver.setAppid(appid);
    			 kxserver.setScope(scope);
    			 kxserver.setRedirecturl(redirecturl);
    			 kxserver.setParterid(parterid);
    			 kxserver.setSign(sign);
    			 kxserver.setSecret(secret);
    			 shares.put(type, kxserver);
    		}
    	} catch (Exception e) {
    		// 读取失败时保留默认配置
    	} finally {
    		if (inStream != null) {
    			try {
    				inStream.close();
    			} catch (IOException e) {
    				// ignore
    			}
    		}
    	}
 	}
    
    public String getUrlHead(String cmdType) {
    	// Throws NullPointerException when no link of this type was loaded. config.xml's server
    	// address follows the app's server setting "ichat.server".
    	return links.get(cmdType).getUrlhead().replace("http://127.0.0.1:8090", System.getProperty("ichat.server", "http://127.0.0.1:8090"));
    }
    
    public Server getShare(String shareType) {
    	// Returns null for a type that had no share element loaded.
    	return shares.get(shareType);
    }
    
    public Class<?> getCrashClass() {
        if(crash == null) {
            return null;
        }
        
        Class<?> c = null;
        try{
            // Any exception from the lookup, such as an unknown class name, is swallowed, and null
            // is returned.
            c = Class.forName(crash.getClassName());
        }catch(Exception e) {
            // do nothing
        }
        return c;
    }
    
    public String getDbName() {
    	return dbConfig.getDbname();
    }
    
    public Integer getDbResId() {
    	// The resource is looked up by the configured dbname, so it depends on the dbconfig
    	// element having loaded.
    	return ResourceUtil.getRawId(context, getDbName());
    }
    
    public String getAppFlag() {
    	return dbConfig.getAppflag();
    }
    
    public String getLogDir() {
		if(dbConfig == null || dbConfig.getLogdir() == null || dbConfig.getLogdir().length() <= 0) {
			// With no logdir configured, a name of "BririBex" plus current milliseconds is
			// generated and stored, so later calls return that same value.
			dbConfig.setLogdir("BririBex" + System.currentTimeMillis());
		}
		return dbConfig.getLogdir();
    }
    
    public Server getDefaultShare() {
    	return defaultShare;
    }
}
