/*
 * Both entries need a parsed Tape with a non-null creation date, since each is read directly;
 * equal dates return 0, so a stable sort keeps their order.
 */
package com.epson.ilabel;

import java.util.Comparator;
import java.util.Date;

/**
 * Orders LayoutData by creation date, newest first.
 *
 */
public class LayoutDataComparator implements Comparator<LayoutData> {

	@Override
	public int compare(LayoutData one, LayoutData two) {
		int ret = 0;
		Date dateOne = one.getTapeObject().getCreateDate();
		Date dateTwo = two.getTapeObject().getCreateDate();
		
		if(dateOne.after(dateTwo) == true) {
			ret = -1;
		} else if(dateTwo.after(dateOne) == true) {
			ret = 1;
		}
		return ret;
	}
}
