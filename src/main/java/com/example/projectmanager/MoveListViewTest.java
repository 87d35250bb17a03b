package com.example.projectmanager;

import android.app.Activity;
import android.os.Bundle;

/**
 * onCreate does not call super.onCreate, which Android requires; starting this activity throws.
 */
public class MoveListViewTest extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {

	}

}
