/*
 * Declares the callbacks through which the results of data operations on projects, documents,
 * codes, quotations, memos and comments are handed back to an implementer. It holds no state and
 * fixes no order of calls; each method receives the affected model objects, and some also receive
 * a flag or a result code for the implementer to act on.
 */
package com.seldavik.atlastimobile.db;

import com.seldavik.atlastimobile.model.Code;
import com.seldavik.atlastimobile.model.Commentable;
import com.seldavik.atlastimobile.model.Doc;
import com.seldavik.atlastimobile.model.Memo;
import com.seldavik.atlastimobile.model.Project;
import com.seldavik.atlastimobile.model.Quotation;

import java.util.ArrayList;

public interface DBCallback {

	public void projectAdded(Project p);

	public void allProjectsLoaded(ArrayList<Project> projects);

	public void projectUpdated(Project p);

	public void projectDeleted(Project p);

	public void codesSwapped(Quotation q, boolean dontScroll);

	public void codesImported(Project p, ArrayList<Code> newCodes);

	public void codeDeleted(Code c);

	public void allCodesLoaded(ArrayList<Code> allCodesForProject);

	public void codeRenamed(Code c);

	public void commentEdited(Commentable c);

	public void projectRenamed(Project p);

	public void documentDeleted(Doc d);

	/**
	 * justUpdate travels with the document and project, so one callback can serve both adding and
	 * updating.
	 */
	public void docAddedtoProject(Doc d, Project p, boolean justUpdate);

	public void codeAdded(Code c, Quotation q, boolean justUpdate);

	public void codeColorUpdated(Code c);

	public void docLocationEdited(Doc d);

	public void quotationRenamed(Quotation q);

	public void quotationPosEdited(Quotation q);

	public void documentRenamed(Doc d, String newDocPath);

	/**
	 * Receives the integer result of the name check together with the document and project that
	 * were not joined.
	 */
	public void addDocFailed(int nameCheck, Doc d, Project p);

	public void quotationDeleted(Quotation q, Doc d);

	public void memoAddedtoProject(Memo m, Project p);

	/**
	 * Only the project is passed, not the memo that was removed.
	 */
	public void memoDeleted(Project p);

	public void memoUpdated(Memo m);

	public void quotationAdded(Doc d, Quotation q);

}
