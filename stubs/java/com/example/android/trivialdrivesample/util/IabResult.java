package com.example.android.trivialdrivesample.util;

/**
 * Stand-in for the Google Play billing helper (billing is not rebuilt here): a billing answer,
 * response 0 meaning success.
 */
public class IabResult {
	private final int response;
	private final String message;

	public IabResult(int response, String message) {
		this.response = response;
		this.message = message;
	}

	public boolean isSuccess() {
		return response == 0;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	@Override
	public String toString() {
		return "IabResult: " + message + " (response: " + response + ")";
	}
}
