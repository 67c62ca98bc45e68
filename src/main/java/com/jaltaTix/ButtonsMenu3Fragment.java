/*
 * Inflates the third button-menu layout and settles on a menu position. A nonzero session org
 * position is used as an ISBN and replaced by the index of the last book entry with publisher "1"
 * and that ISBN. The resulting position goes to setupLayout3 and onto the host activity's menu
 * stack.
 */
package com.jaltaTix;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.paptap.pt429723.R;

import java.util.ArrayList;

import com.biz.dataManagement.BookInfo;
import com.biz.dataManagement.DataManager;

public class ButtonsMenu3Fragment extends BaseButtonsMenuFragment {
	public ButtonsMenu3Fragment() {
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		menuView = inflater.inflate(R.layout.frame_buttonsmenu3, container, false);		
		this.activity = (Activity)menuView.getContext();
		this.layoutInflater = inflater;
		
		int orgPosition = Integer.parseInt(DataManager.SessionHolder.getOrgPosition());
		if(orgPosition != 0)
		{
			ArrayList<BookInfo> biz_info_list = DataManager.SessionHolder.getBizInfoList();
			String orgIsbn = String.valueOf(orgPosition);
			int listLength = biz_info_list.size();
			for (int i=0; i < listLength; i++)
		    {
				BookInfo biz_info = biz_info_list.get(i);
		    	{
					// Each later match replaces the earlier one. For example, org position 57
					// matched at index 4 becomes 4, and unmatched it stays 57.
					if(biz_info.getPublisher().equals("1") && biz_info.getIsbn().equals(orgIsbn))
					{
						orgPosition = i;						
					}					
		    	}
		    }
		}
		setupLayout3(orgPosition) ;		
		((BizBaseActivity)getActivity()).menuStack.add(String.valueOf(orgPosition));
		return menuView;
	}

}
