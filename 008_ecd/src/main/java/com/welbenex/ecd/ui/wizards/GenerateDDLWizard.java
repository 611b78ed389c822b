/*
 * Two-page wizard for generating DDL: a DBMS selection page built with the handler and content
 * lines, followed by a primary-key page built with the handler. Handler and content must be set
 * before addPages runs, because each page gets them when it is constructed. On finish, the table
 * name from the first page is passed to the handler before the wizard checks that both pages are
 * complete.
 */
package com.welbenex.ecd.ui.wizards;

import com.welbenex.ecd.ui.handlers.IGenerateHandler;

import java.util.List;

import org.eclipse.jface.wizard.Wizard;

public class GenerateDDLWizard extends Wizard {
	private List<String> content;
	private SelectDbmsPage selectDbmsPage					= null;
	private SelectPrimaryKey selectPrimaryKeyPage			= null;
	private IGenerateHandler handler;
	public GenerateDDLWizard() {
		
	}
	
	public GenerateDDLWizard(IGenerateHandler handler, List<String> content) {
		this();
		this.setHandler(handler);
		this.setContent(content);
	}

	@Override
	public void addPages() {
		selectDbmsPage				= new SelectDbmsPage("Select DBMS", this.getHandler(), this.getContent());
		addPage(selectDbmsPage);
		
		selectPrimaryKeyPage		= new SelectPrimaryKey("Select Primary Key", this.getHandler());
		addPage(selectPrimaryKeyPage);
	}
	
	
	@Override
	public boolean performFinish() {
		// The table name reaches the handler even when one of the pages is incomplete and finish
		// returns false.
		this.getHandler().setTableName(selectDbmsPage.getTableName());
		return selectDbmsPage.isPageComplete() && selectPrimaryKeyPage.isPageComplete();
	}



	
	public List<String> getContent() {
		return content;
	}

	public void setContent(List<String> content) {
		this.content = content;
	}

	public IGenerateHandler getHandler() {
		return handler;
	}

	public void setHandler(IGenerateHandler handler) {
		this.handler = handler;
	}
	
	

}
