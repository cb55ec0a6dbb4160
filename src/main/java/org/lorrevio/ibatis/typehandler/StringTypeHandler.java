/*
 * An iBATIS type handler that carries strings in a one-byte-per-char ISO8859_1 form: results are
 * re-read as GBK, and parameters are encoded to bytes and sent as ISO8859_1 characters.
 */
package org.lorrevio.ibatis.typehandler;

import com.ibatis.sqlmap.client.extensions.ParameterSetter;
import com.ibatis.sqlmap.client.extensions.ResultGetter;
import com.ibatis.sqlmap.client.extensions.TypeHandlerCallback;

import java.io.UnsupportedEncodingException;
import java.sql.SQLException;

public class StringTypeHandler implements TypeHandlerCallback{

	@Override
	public Object getResult(ResultGetter getter) throws SQLException {
		String result = "";
		try {
			// A SQL NULL stays null; an unsupported charset leaves the empty string.
			if (getter.getObject() == null) {
				return null;
			}
			// 将数据转码
			result = new String(getter.getString().getBytes("ISO8859_1"),"GBK");
		} catch (UnsupportedEncodingException e) {
		}
		return result;
	}

	@Override
	public void setParameter(ParameterSetter setter, Object parameter)
			throws SQLException {
		String content = (String) parameter;
		String str = "";
		try {
			// Null or empty input is sent as an empty string, not NULL. Each encoded byte becomes
			// one ISO8859_1 char, so the reverse step in getResult recovers GBK text.
			if(content!=null&&!"".equals(content)){
                // GBK可无损表示时按GBK转码，否则按平台默认编码取字节
                str = new String(content.getBytes("GBK"), "GBK").equals(content) ?
                        new String(content.getBytes("GBK"), "ISO8859_1"):
                        new String(content.getBytes(), "ISO8859_1");     
			 }
		} catch (UnsupportedEncodingException e) {
			      e.printStackTrace();
		}

		setter.setString(str);
	}

	@Override
	public Object valueOf(String value) {
		// Values given as text pass through unchanged.
		return value;
	}

	
}
