package com.example.projectmanager;

import android.app.Activity;
import android.os.Bundle;

/**
 * onCreate calls super.onCreate, which Android requires.
 */
public class MoveListViewTest extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

}
