/*
 * Collects a task name and date in a form and hands them back to the activity that started it. The
 * date field is prefilled from the "task_date" extra of the launching intent. The close button
 * returns both fields under RESULT_OK, while cancel only finishes, so the caller gets the default
 * canceled result with no data.
 */
package com.example.projectmanager;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.example.syim.R;

public class AddMen extends Activity
{
        protected void onCreate(Bundle savedInstanceState)
        {
        	super.onCreate(savedInstanceState);
        	// The no-title feature has to be requested before setContentView; the framework throws
        	// once content has been set.
        	this.requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.select_men);
            
            Intent intent =getIntent();
            // A missing extra gives null, which the EditText shows as empty text.
            String time_select = intent.getStringExtra("task_date");
            EditText task_date = (EditText)findViewById(R.id.task_date);
            task_date.setText(time_select);
            
            
        	Button exit2 = (Button)this.findViewById(R.id.close_button);
	    	exit2.setOnClickListener(new View.OnClickListener(){
	    		public void onClick(View view)
	    		{
                	Intent intent2 =new Intent();
                	intent2.putExtra("return", "ok" );
                	EditText task_name = (EditText)findViewById(R.id.task_name);
                	EditText task_date = (EditText)findViewById(R.id.task_date);
                	
                	// Text is read at click time, so any edits made after the prefill are what the
                	// caller receives.
                	String task_name_s = task_name.getText().toString();
                	String task_date_s = task_date.getText().toString();
                	
                	intent2.putExtra("task_name", task_name_s);
                	intent2.putExtra("task_date", task_date_s);
                	
                	// setResult has to come before finish for the caller's onActivityResult to see
                	// RESULT_OK with these extras.
                	setResult(RESULT_OK, intent2);
					finish();
    		    } 
	    	});
            
            
        	Button cancel_b = (Button)this.findViewById(R.id.cancel_button);
        	cancel_b.setOnClickListener(new View.OnClickListener(){
	    		public void onClick(View view)
	    		{
                	Intent intent2 =new Intent();
                	intent2.putExtra("return", "" );
					finish();
    		    } 
	    	});
        }
}
