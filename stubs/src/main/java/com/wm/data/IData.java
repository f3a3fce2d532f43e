package com.wm.data;

/**
 * Stand-in for the server's pipeline document (the host server can't be had here).
 */
public interface IData {

	IDataCursor getCursor();
}
