/*
 * Base screen for stepping through a project's primary documents with next and previous buttons
 * and a drawer list. Every way of choosing a document ends the same way: the chosen Doc goes back
 * to the caller as an extra with RESULT_OPEN_DOC and this screen finishes. The p and d fields must
 * be set before initViews runs, since the list adapter is built from them.
 */
package com.seldavik.atlastimobile;

import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.seldavik.atlastimobile.adapter.SimpleDocsListAdapter;
import com.seldavik.atlastimobile.model.Doc;
import com.seldavik.atlastimobile.model.Project;
import com.seldavik.atlastimobile.util.Util;

public class DocViewer extends AppCompatActivity
{
	Button nextDocButton, prevDocButton;
	ListView drawerDocList;

	Project p;
	Doc d;

	protected void initViews()
	{
		nextDocButton = (Button) findViewById(R.id.nextDocumentButton);
		prevDocButton = (Button) findViewById(R.id.previousDocumentButton);

		nextDocButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showNextDocument();
			}
		});

		prevDocButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showPrevDocument();
			}
		});

		drawerDocList = (ListView) findViewById(R.id.simpleDocList);
		drawerDocList.setAdapter(new SimpleDocsListAdapter(this , R.id.doc_name, p.getPrimDocs(), p, d));
		drawerDocList.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
                // Takes the document from the adapter at the tapped position rather than from the
                // project list directly.
                Doc gotoDoc = ((SimpleDocsListAdapter) drawerDocList.getAdapter()).getItem(position);
				showDoc(gotoDoc);
            }
        });
	}

	protected void showNextDocument()
	{
		// A null result, such as at the end of the list, leaves the current document shown.
		Doc next = p.getNextDoc(d);
		if(next != null) showDoc(next);
	}

	protected void showPrevDocument()
	{
		Doc prev = p.getPrevDoc(d);
		if(prev != null)showDoc(prev);
	}

	protected void showDoc(Doc d)
	{
		Intent i = new Intent();
		i.putExtra("atlas_open_doc", d);
		// Result code RESULT_OPEN_DOC with the "atlas_open_doc" extra tells the caller which document to
		// open next; this viewer then finishes.
		setResult(Util.RESULT_OPEN_DOC, i);
		finish();
	}
}
