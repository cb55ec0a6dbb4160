/*
 * Reads a file as characters decoded with a caller-chosen charset: a missing file raises
 * FileNotFoundException and an unknown charset name raises UnsupportedEncodingException.
 */
package org.lorrevio.core.utils;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

public class FileReaderPlus extends InputStreamReader
{
    public FileReaderPlus(String fileName, String charset) throws FileNotFoundException,
          UnsupportedEncodingException
    {
        super(new FileInputStream(fileName), charset);
    }
}
