package com.welbenex.ecd.ui.handlers;

import org.eclipse.core.resources.IFile;

/**
 * A command that generates SQL from XFD files through a wizard: the wizard's pages set the DBMS, the VARCHAR
 * choice and the table name here.
 */
public interface IGenerateHandler {

	void setDbms(String dbms);

	String getDbms();

	void setUseVarchar(boolean use);

	boolean isUseVarchar();

	String getTableName();

	void setTableName(String tableName);

	/**
	 * The selected XFD file the SQL is generated from.
	 */
	IFile getInputXmlFile();
}
