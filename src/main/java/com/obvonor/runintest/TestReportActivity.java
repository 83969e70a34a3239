/*
 * Shows the stored run-in report as a list colored green for pass or red for fail, and lets the
 * user switch between failed items only and all items. refreashreport rebuilds the shared list
 * from GlobalVariableApp.reportRead in the order of reportList. The ArrayAdapter from onCreate
 * wraps that same list object, so after a rebuild the click handler only needs
 * notifyDataSetChanged. Opening the report also stops ChargeServices.
 */
package com.obvonor.runintest;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TestReportActivity extends Activity implements View.OnClickListener{
     private static final String TAG="TestReportActivity";	
     private Button reportButton;
     private static Context mContext;
     ListView listview=null;
     private boolean isDisplayAll=false;//whether show all item,true for all,false for failed item.
     /**
      * This list object is shared with mAdapter, so it is cleared and refilled in place and never
      * replaced.
      */
     private List<String> list=new ArrayList<String>();
		
     private ArrayAdapter<String> mAdapter=null;
	/** Called when the activity is first created. */
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD| 
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON); 
		setContentView(R.layout.testreport);
		mContext=this.getApplicationContext();
		mContext.stopService(new Intent(TestReportActivity.this,ChargeServices.class));	
		reportButton=(Button) findViewById(R.id.TestReportButton);
		reportButton.setOnClickListener(this);
		
		// refreashreport assigns listview, so it must run before setAdapter uses it.
		refreashreport();		
		setReportBtnText();
		
		mAdapter = new ArrayAdapter<String>(mContext, android.R.layout.simple_list_item_1, list);
		listview.setAdapter(mAdapter);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	private void setReportBtnText(){
		if(isDisplayAll){
			reportButton.setText(R.string.report_fail_items);
		}else{
			reportButton.setText(R.string.report_all_items);
		}
	}
	
	private void refreashreport(){
		listview=(ListView) findViewById(R.id.list_view);
		boolean isPass=true;
		list.clear();
		HashMap<String, ReportUtil> report = GlobalVariableApp.reportRead();

		// Items missing from the report are skipped. Failing items always show and passing ones
		// show only in all-items mode, as name:fail/total; for example, 2 failures out of 10 shows
		// as name:2/10.
		for(String item:GlobalVariableApp.reportList){
			if(report.containsKey(item)){
				if(report.get(item).fail!=0){
					isPass=false;
					list.add(item+":"+report.get(item).fail +"/"+report.get(item).total);
				}else if(isDisplayAll){
					list.add(item+":"+report.get(item).fail +"/"+report.get(item).total);
				}
			}
		}
		// A missing charge entry counts as a failure even if every listed item passed.
		if(!report.containsKey(GlobalVariableApp.CHARGE_TEST)){
			isPass=false;
			list.add(GlobalVariableApp.CHARGE_TEST+" fail");
		}
		// A final "pass" or "fail" line is always added after the items.
		if(!isPass){
			listview.setBackgroundColor(Color.RED);
			this.getWindow().setBackgroundDrawable(getResources().getDrawable(R.drawable.color_red));
			list.add("fail");
		}else{
			listview.setBackgroundColor(Color.GREEN);
			this.getWindow().setBackgroundDrawable(getResources().getDrawable(R.drawable.color_green));
			list.add("pass");
		}
	}
	protected void onResume() {
			super.onResume();
			
	}
	protected void onDestroy() {
		super.onDestroy();
	}
	public void onClick(View v) {
		if(v.equals(reportButton)){
			// Switching the mode rebuilds the list in place, refreshes the adapter and swaps the
			// button label.
			isDisplayAll=!isDisplayAll;
			refreashreport();
			mAdapter.notifyDataSetChanged();
			setReportBtnText();	
		}
	}
}
