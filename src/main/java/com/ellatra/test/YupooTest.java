/*
 * Command-line check that calls PhotoAction with a token and photo id and prints what comes back
 * to standard output; main runs only the size listing.
 */
package com.ellatra.test;

import com.ellatra.yupooj.PhotoAction;
import com.ellatra.yupooj.model.Photo;
import com.ellatra.yupooj.model.Size;

import java.util.ArrayList;

public class YupooTest {
	
	
	public static void main(String[] args) {
		testGetSize("YOUR_TOKEN", "58-81451450");
	}
	
	public static void testGetInfo(String token, String id) {
		try {
			PhotoAction p = new PhotoAction();
			Photo photo = p.getInfo(token, id);
			
			System.out.println("getSquareUrl:" + photo.getSquareUrl());
			System.out.println("getSmallUrl:" + photo.getSmallUrl());
			System.out.println("getMediumUrl:" + photo.getMediumUrl());
			System.out.println("getMedishUrl:" + photo.getMedishUrl());
			System.out.println("getOrginalUrl:" + photo.getOrginalUrl());
			
			
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void testGetSize(String token, String id) {
		try {
			PhotoAction p = new PhotoAction();
			ArrayList<Size> sizes = p.getSize(token, id);
			// Prints each Size with its zero-based index, so an empty list prints nothing.
			for(int i=0; i<sizes.size(); i++) {
				System.out.println("size " + i + " = " + sizes.get(i).toString());
			}
		} catch(Exception e) {
			// Any exception from the lookup or printing is printed and swallowed, so main returns
			// normally.
			e.printStackTrace();
		}
	}
}
