package com.quaviza.reader;

import com.quaviza.result.ResultException;

/** Reads a workbook of another format into the ParseContext's book. */
public interface BookReader {
    boolean open(String path, String password) throws ResultException;

    void parse() throws ResultException;

    String getReadPassword();
}
