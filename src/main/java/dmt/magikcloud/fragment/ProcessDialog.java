/*
 * Builds a progress dialog with two bars, one for the current file and one for the overall total,
 * which a caller can update while it is shown. The constructor inflates the same bar layout twice
 * and stacks both in a vertical layout that keeps the screen on. It then sets the builder's title
 * and view, and showDialog creates and shows the dialog. closeDialog and setDialogTitle act on the
 * dialog that showDialog made, so showDialog has to run first. The bar and label setters change
 * the views directly and work before or after showing.
 */
package dmt.magikcloud.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import dmt.magikcloud.R;

public class ProcessDialog extends AlertDialog.Builder{
	private LinearLayout ll;
	private LayoutInflater inflater; 
	private AlertDialog.Builder builder;
	private Dialog dialog;
	
	// Total
	private RelativeLayout progressBarView;
	private ProgressBar progressBar;
	private TextView percentLabel;
	private TextView countLabel;
	
	// File
	private RelativeLayout fileProgressBarView;
	private ProgressBar fileProgressBar;
	private TextView fileLabel;
	private TextView filePercentLabel;
	
	/**
	 * Each bar gets its max before its progress. With fileMax 1000 and fileProgress 500, the bar
	 * keeps 500; setting progress first would clamp it to the default max of 100.
	 */
	public ProcessDialog(Activity activity, int fileProgress, int fileMax, int totalProgress, int totalMax) {
		super(activity);

		this.inflater = activity.getLayoutInflater();
		// Both views come from the same layout. The file view uses its label and percentLabel, and
		// the total view uses percentLabel and countLabel.
		this.fileProgressBarView = (RelativeLayout) this.inflater.inflate(R.layout.progressbar_with_progress_label, null);
		this.fileProgressBar = (ProgressBar) this.fileProgressBarView.findViewById(R.id.progressbar);
		this.fileProgressBar.setMax(fileMax);
		this.fileProgressBar.setProgress(fileProgress);
		this.fileLabel = (TextView) this.fileProgressBarView.findViewById(R.id.label);
		this.filePercentLabel = (TextView) this.fileProgressBarView.findViewById(R.id.percentLabel);
		
		this.progressBarView = (RelativeLayout) this.inflater.inflate(R.layout.progressbar_with_progress_label, null);
		this.progressBar = (ProgressBar) this.progressBarView.findViewById(R.id.progressbar);
		this.progressBar.setMax(totalMax);
		this.progressBar.setProgress(totalProgress);
		this.percentLabel = (TextView) this.progressBarView.findViewById(R.id.percentLabel);
		this.countLabel = (TextView) this.progressBarView.findViewById(R.id.countLabel);
		
		ll = new LinearLayout(activity);
		ll.setOrientation(LinearLayout.VERTICAL);
		ll.addView(this.fileProgressBarView);
		ll.addView(this.progressBarView);
		// Setting keep-screen-on on the container keeps the display awake while the dialog is
		// visible.
		ll.setKeepScreenOn(true);
		
		// Because it is not cancelable, the back key does not dismiss it; it closes through
		// closeDialog.
		this.setCancelable(false);
		this.setTitle("Connecting...");
		this.setView(ll);
	}
	
	public void showDialog(){
		this.dialog = this.create();
		this.dialog.show();
	}
	
	public void closeDialog(){
		this.dialog.cancel();
	}
	
	/**
	 * The null check makes a call before showDialog do nothing.
	 */
	public void setDialogTitle(String title){
		if(dialog != null){
			dialog.setTitle(title);
		}
	}
	
	/**
	 * Setting the text also makes the label visible, so each label appears only once a caller
	 * fills it in.
	 */
	public void setFileLabel(String label) {
		this.fileLabel.setText(label);
		this.fileLabel.setVisibility(View.VISIBLE);
	}
	
	public void setFilePercentLabel(String label) {
		this.filePercentLabel.setText(label);
		this.filePercentLabel.setVisibility(View.VISIBLE);
	}
	
	public void setFileProgress(int progress) {
		this.fileProgressBar.setProgress(progress);
	}
	
	public void setFileMax(int max) {
		this.fileProgressBar.setMax(max);
	}
	
	public int getFileProgress() {
		return this.fileProgressBar.getProgress();
	}
	
	public int getFileMax() {
		return this.fileProgressBar.getMax();
	}
	
	public void setPercentLabel(String label) {
		this.percentLabel.setText(label);
		this.percentLabel.setVisibility(View.VISIBLE);
	}
	
	public void setCountLabel(String label) {
		this.countLabel.setText(label);
		this.countLabel.setVisibility(View.VISIBLE);
	}
	
	public void setTotalProgress(int progress) {
		this.progressBar.setProgress(progress);
	}
	
	public int getTotalProgress() {
		return this.progressBar.getProgress();
	}
	
	public int getTotalMax() {
		return this.progressBar.getMax();
	}
}
