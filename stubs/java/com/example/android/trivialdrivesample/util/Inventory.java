package com.example.android.trivialdrivesample.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Google Play billing helper (billing is not rebuilt here): the owned items,
 * always none.
 */
public class Inventory {
	public List<Purchase> getAllPurchases() {
		return new ArrayList<Purchase>();
	}
}
