/*
 * Orders users by their sort string, placing entries whose sort is "#" after all others.
 */
package com.elritec.app.doctor.util;

import com.elritec.app.doctor.entity.User;

import java.util.Comparator;

public class PinyinComparator implements Comparator<User> {
	@Override
	public int compare(User lhs, User rhs) {
		// "#" entries sink to the end.
		if ("#".equals(rhs.sort) && !"#".equals(lhs.sort)){
			return -1;
		}
		if ("#".equals(lhs.sort) && !"#".equals(rhs.sort)){
			return 1;
		}
		// Two "#" entries compare equal here.
		return lhs.sort.compareTo(rhs.sort);
	}
}
