/*
 * Orders quotations by parent document name, optionally placing a chosen priority document's
 * quotations first and the rest in case-insensitive alphabetical order.
 */
package com.seldavik.atlastimobile.model;

import java.util.Comparator;

public class QsOfCodeComparator implements Comparator<Quotation> {
	
	Doc pDoc = null;
	public QsOfCodeComparator (){
		pDoc = null;
	}
	public QsOfCodeComparator (Doc priorityDoc){
		pDoc = priorityDoc;
	}

    /**
     * A shared parent counts as equal; with priority "B", quotations from "B" sort before those
     * from "a" and "C", which keep case-insensitive order.
     */
    public int compare(Quotation lhs, Quotation rhs) {
    	if (pDoc != null){
	    	if (lhs.getParentDocument().equals(rhs.getParentDocument())){
	    		return 0;
	    	}
	    	else if (lhs.getParentDocument().equals(pDoc.getName())){
	    		return -1;
	    	}
	    	else if (rhs.getParentDocument().equals(pDoc.getName())){
	    		return 1;
	    	}
	    	else{
	    		return lhs.getParentDocument().compareToIgnoreCase(rhs.getParentDocument());
	    	}
    	}
    	return lhs.getParentDocument().compareToIgnoreCase(rhs.getParentDocument());
    }
}
