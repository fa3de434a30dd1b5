/*
 * Closes the ZutephoneCall held in its activity field on any click.
 */
package com.mileza.halaapp;

import android.view.View;

class FinishClickListener implements View.OnClickListener
{

	ZutephoneCall activity;

	@Override
	public void onClick(View v)
	{
		activity.finish();
	}

}
