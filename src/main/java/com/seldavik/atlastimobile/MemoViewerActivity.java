package com.seldavik.atlastimobile;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import com.seldavik.atlastimobile.model.Memo;
import com.seldavik.atlastimobile.model.Project;
import com.seldavik.atlastimobile.util.Util;

/**
 * Edits a memo's name and content, both passed in as intent extras along with their project. The
 * up button and back both go through finishEditMemo, which rejects an empty or already-taken name
 * with a toast and keeps the screen open. When the name or content changed, the updated memo is
 * returned with RESULT_UPDATE; when nothing changed, the screen closes with no result set. The
 * keyboard is hidden whenever the screen pauses.
 */
public class MemoViewerActivity extends AppCompatActivity
{
	EditText editMemo, editMemoName;
	Memo m;
	Project p;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_memo_viewer);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		m = getIntent().getParcelableExtra("atlas_memo");
		p = getIntent().getParcelableExtra("atlas_project");

		editMemo = (EditText) findViewById(R.id.editMemo);
		editMemoName = (EditText) findViewById(R.id.editMemoName);

		setTitle("Memo");

		if(m != null && m.getName() != null)editMemoName.setText(m.getName());
		if(m != null && m.getContent() != null && m.getContent().length() > 0)editMemo.setText(m.getContent());

		// Selecting the whole name lets typing replace it directly.
		editMemoName.selectAll();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled;
		switch(item.getItemId())
		{
			case android.R.id.home:
				if(finishEditMemo()) {
					finish();
				}
				// Reported as handled even when validation fails and the screen stays open.
				handled = true;
				break;
			default:
				handled = false;
				break;
		}
		return handled;
	}

	@Override
	protected void onPause() {
		Util.hideKeyboard(this, editMemo);
		super.onPause();
	}

	@Override
	public void onBackPressed()
	{
		if(finishEditMemo())super.onBackPressed();
	}

	/**
	 * Expects m to be non-null, since its name is read once a name is entered. Example: renaming
	 * "Notes" to "Ideas" while another memo is already called "Ideas" shows the exists toast and
	 * returns false; keeping "Notes" with edited text returns the memo with RESULT_UPDATE.
	 */
	private boolean finishEditMemo()
	{
		boolean quit = false;
		Editable e = editMemo.getText();
		String content = null, name = null;
		if(e != null)content = e.toString();
		e = editMemoName.getText();
		if(e != null)name = e.toString();

		if(name != null && name.length() >= 1)
		{
			// The memo's current name counts as free, so saving without a rename never trips the
			// duplicate check.
			if((name != null && name.equals(m.getName()))|| (Util.isMemoTitleAvailable(p, name)))
			{
				if((content != null && !content.equals(m.getContent())) || (name != null && !name.equals(m.getName())))
				{
					Intent data = new Intent();
					m.setContent(content);
					m.setName(name);
					data.putExtra("atlas_memo", m);
					setResult(Util.RESULT_UPDATE, data);
				}
				quit = true;

			}
			else
			{
				Toast.makeText(MemoViewerActivity.this, "A Memo with this name already exists", Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(MemoViewerActivity.this, "Please enter a name for this memo", Toast.LENGTH_LONG).show();
		}

		return quit;
	}

	@Override
	protected void onUserLeaveHint()
	{
		super.onUserLeaveHint();
	}
}
