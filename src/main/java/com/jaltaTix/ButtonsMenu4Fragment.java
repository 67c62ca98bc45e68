/*
 * Inflates the fourth button-menu layout and fills it through setupLayout4 with no position
 * argument. Unlike the other button menus, it reads no org position and pushes nothing onto the
 * menu stack.
 */
package com.jaltaTix;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.paptap.pt429723.R;

public class ButtonsMenu4Fragment extends BaseButtonsMenuFragment {
	public ButtonsMenu4Fragment() {
		
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		menuView = inflater.inflate(R.layout.frame_buttonsmenu4, container, false);		
		this.activity = (Activity)menuView.getContext();
		this.layoutInflater = inflater;

		setupLayout4();
		return menuView;
	}

}
