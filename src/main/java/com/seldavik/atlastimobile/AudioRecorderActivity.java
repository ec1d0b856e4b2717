/*
 * Records audio from the microphone to a fixed temporary M4A file, shows a live scrolling waveform
 * while recording and lets the user mark live quotations by holding a button. A Handler-driven
 * updater samples the recorder's maximum amplitude about every 25 ms into the shared amplitudes
 * list, which the waveform drawing methods read. Quotation presses store their time ranges as
 * Quotation objects and their sample-index ranges in liveQFrames. Stopping, pressing back, leaving
 * the app or an incoming call all stop the recorder and return a Doc built from the file and the
 * quotations as the activity result. The phone listener is registered in onResume and removed in
 * onPause.
 */
package com.seldavik.atlastimobile;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.seldavik.atlastimobile.model.Doc;
import com.seldavik.atlastimobile.model.Quotation;
import com.seldavik.atlastimobile.util.Util;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class AudioRecorderActivity extends AppCompatActivity implements SurfaceHolder.Callback
{
	ImageButton recButton;
	boolean recording = false;
	TextView progressTxt;
	File audioFile;

	public static final String EXTRA_NEW_AUDIO_DOC = "new_audio_doc";

	MediaRecorder mediaRecorder;
	MyPhoneStateListener psl;

	Handler handler;
	long now, startTime, runTime;
	static final long UPDATE_DELAY = 25l;
	SurfaceView waveFormSurface;
	/**
	 * One entry per updater tick, holding the recorder's max amplitude since the previous tick;
	 * its size also serves as the current frame index for quotation marks.
	 */
	ArrayList<Integer> amplitudes;
	/**
	 * Holds start and end frame indices in pairs, so its size stays even and the drawing loops
	 * step through it by two.
	 */
	ArrayList<Integer> liveQFrames;
	Button liveQuotationButton;
	ArrayList<Quotation> liveQs = new ArrayList<>();
	Paint paint;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_audio_recorder);
		setTitle(R.string.title_audio_recorder);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		try
		{
			// The same file name is reused for every recording, and an older file is deleted when
			// a new recording starts.
			audioFile = new File(Util.getPublicAtlasDocsFolderPath(this), "seldavik_temp.m4a");
		}
		catch(IOException e)
		{
			e.printStackTrace();
			audioFile = new File(Environment.getExternalStorageDirectory(), "seldavik_temp.m4a");
		}

		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(0.5f);
		paint.setColor(Color.GREEN);

		liveQFrames = new ArrayList<>();
		amplitudes = new ArrayList<>();
		handler = new Handler();
		initViews();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		TelephonyManager tManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		psl = new MyPhoneStateListener();
		tManager.listen(psl, PhoneStateListener.LISTEN_CALL_STATE);
	}

	private void initViews()
	{
		waveFormSurface = (SurfaceView) findViewById(R.id.waveFormSurface);
		SurfaceHolder holder = waveFormSurface.getHolder();
		holder.addCallback(this);

		recButton = (ImageButton) findViewById(R.id.recordButton);
		liveQuotationButton = (Button) findViewById(R.id.liveQuotationButton);

		if(recording)
		{
			recButton.setImageResource(R.drawable.stateful_stop_rec_button);
			liveQuotationButton.setEnabled(true);
		}
		progressTxt = (TextView) findViewById(R.id.recordingProgressTxt);

		// Reposts itself only while recording is true, so clearing that flag in stopRecording ends
		// the loop on the next tick.
		final Runnable updater = new Runnable()
		{
			@Override
			public void run()
			{
				if(recording)
				{
					now = System.currentTimeMillis();
					runTime = now - startTime;
					// Example: 3,725,000 ms gives hours 1, minutes 2, secs 5, shown as "01:02:05";
					// hours wrap at 24.
					final int secs = (int) (runTime / 1000) % 60;
					final int minutes = (int) ((runTime / (1000 * 60)) % 60);
					final int hours = (int) ((runTime / (1000 * 60 * 60)) % 24);
					String h, m, s;

					if(hours == 0) h = "00:";
					else if(hours < 10) h = "0" + hours + ":";
					else h = hours + ":";

					if(minutes == 0 && hours == 0) m = "00:";
					else if(minutes < 10) m = "0" + minutes + ":";
					else m = minutes + ":";

					if(secs == 0 && minutes == 0 && hours == 0) s = "00";
					else if(secs < 10)s = "0" + secs;
					else s = "" + secs;

					// Must run after start; on Android this returns the peak amplitude since the
					// previous call.
					int amp = mediaRecorder.getMaxAmplitude();

					progressTxt.setText(h+m+s);
					amplitudes.add(amp);
					updateWaveForm();
					handler.postDelayed(this, UPDATE_DELAY);
				}
			}
		};

		recButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(!recording)
				{
					mediaRecorder = new MediaRecorder();
					mediaRecorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
					// MediaRecorder requires the output format to be set before the encoder, and
					// prepare before start.
					mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
					String audioPath = audioFile.getPath();

					// Removes the previous temporary recording so the new one does not build on
					// stale data.
					if(audioFile.exists())audioFile.delete();
					mediaRecorder.setOutputFile(audioPath);
					mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);

					try
					{
						mediaRecorder.prepare();
					}
					catch(java.io.IOException e)
					{
						// The file cannot be written or the microphone is not available: the
						// recorder is released and recording does not start.
						mediaRecorder.release();
						mediaRecorder = null;
						Toast.makeText(AudioRecorderActivity.this, R.string.unknown_error_message, Toast.LENGTH_LONG).show();
						return;
					}

					mediaRecorder.start();
					liveQuotationButton.setEnabled(true);
					startTime = System.currentTimeMillis();

					recording = true;

					recButton.setImageResource(R.drawable.stateful_stop_rec_button);
					// Clears the surface to black before the first sample is drawn.
					resetWaveSurface();
					handler.postDelayed(updater, UPDATE_DELAY);
				}
				else
				{
					stopRecording();
					// The recording is over, so the waveform is redrawn compressed to fit the
					// width with quotation samples in red.
					drawFullWaveForm();

					Intent data = new Intent();
					Doc d = createDoc();

					data.putExtra(EXTRA_NEW_AUDIO_DOC, d);
					setResult(RESULT_OK, data);
					finish();
				}
			}
		});

		liveQuotationButton.setOnTouchListener(new View.OnTouchListener() {
			// Times are milliseconds since recording start; -1 means no press is in progress, so
			// an up event without a matching down creates nothing.
			long quotationStartTime = -1, quotationEndTime = -1;
			int startFrame = 0, endFrame = 0;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN)
				{
					quotationStartTime = System.currentTimeMillis() - startTime;
					// The press position is recorded as the current sample count, matching the
					// indices used by the waveform.
					startFrame = amplitudes.size();
					liveQuotationButton.setText(R.string.creating_quotation_);
				}
				else if(event.getAction() == MotionEvent.ACTION_UP)
				{
					quotationEndTime = System.currentTimeMillis() - startTime;
					endFrame = amplitudes.size();

					if(quotationStartTime != -1 && quotationEndTime != -1) {
						Quotation q = new Quotation();
						SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(AudioRecorderActivity.this);
						String author = preferences.getString(getString(R.string.pref_author), Util.getDeviceName());
						q.setAuthor(author);

						// A tap under 500 ms becomes a one-second quotation centred on the press:
						// a press at 2000 ms gives 1500 to 2500 ms, with the start clamped at 0;
						// its frame span is fixed at six samples.
						if(quotationEndTime - quotationStartTime < 500)
						{
							long st = quotationStartTime - 500;
							if(st < 0)st = 0;
							endFrame = startFrame+6;

							liveQFrames.add(startFrame);
							liveQFrames.add(endFrame);
							q.setStartTime(st);
							q.setEndTime(quotationStartTime + 500);
						}
						else
						{
							liveQFrames.add(startFrame);
							liveQFrames.add(endFrame);
							q.setStartTime(quotationStartTime);
							q.setEndTime(quotationEndTime);
						}
						// Names are numbered from 1 in creation order, e.g. the third quotation is
						// "LiveQ 3".
						q.setName("LiveQ " + (liveQs.size()+1));
						liveQs.add(q);

						quotationEndTime = -1;
						quotationStartTime = -1;
					}
					liveQuotationButton.setText(R.string.live_quotation);
				}
				// Returning false leaves the button's own touch handling, such as its pressed
				// state, in place.
				return false;
			}
		});
	}

	@Override
	public void onBackPressed()
	{
		if(recording)
		{
			stopRecording();

			Intent data = new Intent();
			Doc d = createDoc();

			data.putExtra(EXTRA_NEW_AUDIO_DOC, d);
			setResult(RESULT_OK, data);
		}
		// Only a recording in progress produces a result; otherwise the activity closes with none
		// set.
		finish();
		super.onBackPressed();
	}

	@Override
	protected void onUserLeaveHint()
	{
		super.onUserLeaveHint();

		if(recording)
		{
			Toast.makeText(this, R.string.recording_interrupted_toast, Toast.LENGTH_LONG).show();
			stopRecording();

			Intent data = new Intent();
			Doc d = createDoc();
			data.putExtra(EXTRA_NEW_AUDIO_DOC, d);
			// RESULT_INTERRUPTED marks a recording cut short by the user leaving or by a call, as
			// opposed to RESULT_OK.
			setResult(Util.RESULT_INTERRUPTED, data);
			finish();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		// Reinflates the layout and rebinds the fields to the new views; the recording flag
		// restores the stop icon and the enabled quotation button.
		setContentView(R.layout.activity_audio_recorder);
		initViews();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled;
		switch (item.getItemId())
		{
			case android.R.id.home:
				finish();
				handled = true;
				break;
			default:
				handled = super.onOptionsItemSelected(item);
				break;
		}
		return handled;
	}

	private Doc createDoc()
	{
		// Create doc from audio file
		Doc d = new Doc(audioFile.getAbsolutePath(), Util.getMimeType(this, audioFile.getAbsolutePath()));
		d.setQuotations(liveQs);

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		String author = preferences.getString(getString(R.string.pref_author), Util.getDeviceName());
		d.setAuthor(author);

		return d;
	}

	private class MyPhoneStateListener extends PhoneStateListener
	{
		boolean callEnded = false;

		@Override
		public void onCallStateChanged(int state, String incomingNumber)
		{
			switch (state)
			{
				case TelephonyManager.CALL_STATE_IDLE:
					if(callEnded)
					{

					}
					break;

				case TelephonyManager.CALL_STATE_OFFHOOK:
					callEnded = true;
					break;

				// A ringing call while recording ends the session the same way as leaving the app,
				// returning RESULT_INTERRUPTED.
				case TelephonyManager.CALL_STATE_RINGING:
					if(recording)
					{
						Toast.makeText(AudioRecorderActivity.this, R.string.recording_interrupted_toast, Toast.LENGTH_LONG).show();
						stopRecording();

						Intent data = new Intent();
						Doc d = createDoc();
						data.putExtra(EXTRA_NEW_AUDIO_DOC, d);
						setResult(Util.RESULT_INTERRUPTED, data);
						finish();
					}
					break;
				default:
					break;
			}
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder)
	{
		// When the surface is recreated after recording, the finished waveform is drawn again from
		// the stored samples.
		if(!recording)
		{
			if(amplitudes != null && amplitudes.size() > 0)
			{
				drawFullWaveForm();
			}
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{

	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{

	}

	/**
	 * Draws a blue centre line and then restores the paint's previous colour for the callers that
	 * follow.
	 */
	private void drawWaveLayout(Canvas canvas)
	{
		int w = canvas.getWidth();
		int h = canvas.getHeight();

		int c = paint.getColor();
		paint.setColor(Color.BLUE);
		canvas.drawLine(0, h/2, w, h/2, paint);
		paint.setColor(c);
	}

	private void resetWaveSurface()
	{
		SurfaceHolder holder = waveFormSurface.getHolder();

		// The surface may not exist yet, so locking the canvas is only tried on a valid surface.
		if(holder.getSurface().isValid())
		{
			Canvas canvas = holder.lockCanvas();
			canvas.drawColor(Color.BLACK);
			holder.unlockCanvasAndPost(canvas);
		}
	}

	private void updateWaveForm()
	{
		if(amplitudes != null && amplitudes.size() > 0)
		{
			SurfaceHolder holder = waveFormSurface.getHolder();
			if(holder.getSurface().isValid())
			{
				Canvas canvas = holder.lockCanvas();
				int w = canvas.getWidth();
				int h = canvas.getHeight();
				int y, lastY = h/2;
				int yy, lastYy = h/2;
				int x, startX = 0;

				// Once there are more samples than pixels, only the newest w-1 are drawn: with w
				// 500 and 620 samples, startX is 121 and samples 121 to 619 land at x 1 to 499.
				if(w < amplitudes.size())
				{
					startX = amplitudes.size() - (w - 1);
					canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
				}

				for(int i = startX; i < amplitudes.size(); i++)
				{
					// Each amplitude is divided by 100 and mirrored around the centre: with h 400
					// and amplitude 5000, y is 150 and yy 250.
					y = (h/2) - (amplitudes.get(i) / 100);
					yy = (h/2) + (amplitudes.get(i) / 100);
					x = ((i-startX) + 1);

					canvas.drawLine(x-1, lastY, x, y, paint);
					canvas.drawLine(x-1, lastYy, x, yy, paint);

					paint.setColor(Color.GREEN);

					lastY = y;
					lastYy = yy;
				}

				holder.unlockCanvasAndPost(canvas);
			}
		}
	}

	/**
	 * Draws each quotation pair as a 6-pixel cyan bar at y 10, then restores the green 0.5-pixel
	 * stroke.
	 */
	private void drawQuotations(Canvas canvas)
	{
		if(liveQFrames != null && liveQFrames.size() > 0)
		{
			paint.setColor(Color.CYAN);
			paint.setStrokeWidth(6f);

			for(int j = 0; j < liveQFrames.size(); j+=2)
			{
				canvas.drawLine(liveQFrames.get(j), 10, liveQFrames.get(j+1), 10, paint);
			}
			paint.setColor(Color.GREEN);
			paint.setStrokeWidth(0.5f);
		}
	}

	private void drawFullWaveForm()
	{
		if(amplitudes != null && amplitudes.size() > 0)
		{
			SurfaceHolder holder = waveFormSurface.getHolder();
			if(holder.getSurface().isValid())
			{
				Canvas canvas = holder.lockCanvas();
				canvas.drawColor(Color.BLACK);
				int w = canvas.getWidth();
				int h = canvas.getHeight();
				int y, lastY = h/2;
				int yy, lastYy = h/2;
				int x;
				double xc = 0;
				double zoomFactor = 0;

				// The step per pixel is size/w, so 1500 samples on 500 pixels draws samples 0, 3,
				// 6 and so on; with fewer samples than pixels the step is 1.
				if(amplitudes.size() > w)zoomFactor = ((double)amplitudes.size()/(double)w)-1;

				for(double i = 0; i < amplitudes.size(); i = 1 + i + zoomFactor)
				{
					y = (h/2) - (amplitudes.get((int)i) / 100);
					yy = (h/2) + (amplitudes.get((int)i) / 100);
					x = (int) (1 + xc);

					if(liveQFrames != null && liveQFrames.size() > 0)
					{
						for(int j = 0; j < liveQFrames.size(); j+=2)
						{
							// A sample is drawn red when its index lies inside any recorded
							// quotation frame range; the colour goes back to green after each
							// segment.
							if(i >= liveQFrames.get(j) && i <= liveQFrames.get(j+1))
							{
								paint.setColor(Color.RED);
							}
						}
					}

					canvas.drawLine(x-1, lastY, x, y, paint);
					canvas.drawLine(x-1, lastYy, x, yy, paint);

					paint.setColor(Color.GREEN);

					lastY = y;
					lastYy = yy;
					xc++;
				}
				holder.unlockCanvasAndPost(canvas);
			}
		}
	}

	private void stopRecording()
	{
		if(mediaRecorder != null)
		{
			try
			{
				// MediaRecorder.stop throws a RuntimeException when no valid audio data was
				// received.
				mediaRecorder.stop();
			}
			catch(RuntimeException e)
			{
				// Stop throws when no audio was captured yet, e.g. right after start; the
				// recorder is released all the same.
			}
			mediaRecorder.release();
			mediaRecorder = null;
		}

		// Runs even without a recorder, so the flag and button always end in the stopped state.
		recording = false;
		liveQuotationButton.setEnabled(false);
	}

	@Override
	protected void onPause()
	{
		TelephonyManager tManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		tManager.listen(psl, PhoneStateListener.LISTEN_NONE);

		// Recording keeps running across a pause unless the activity is finishing.
		if(isFinishing())
		{
			if(recording)
			{
				stopRecording();
			}
		}

		super.onPause();
	}
}
