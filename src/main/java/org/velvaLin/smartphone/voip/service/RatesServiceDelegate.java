/*
 * Callbacks that RatesService delivers on the UI thread. Finish always comes first, then either an
 * error or the rate that was found.
 */
package org.velvaLin.smartphone.voip.service;

public interface RatesServiceDelegate {
	public void onRatesServiceRequestStarted();
	public void onRatesServiceRequestFinished();
	public void onRatesServiceRequestFinishedWithError(String errorMessage, boolean shouldExitPage);
	public void onRatesServiceSuccessWithLocation(String location, String phoneNumber, String rates);
}
