package sts.game.iap;

/**
 * An interface used by payment providers and the purchasing manager to communicate
 * with the server backend.
 */
public interface PurchasingServiceInterface
{
	/**
	 * Sends a request to the purchasing service backend server
	 * @param serviceRequest The request to be processed by the backend server
	 * @param callback       The callback called when the request returns
	 */
	void sendRequest(PurchasingServiceRequest serviceRequest, PurchasingRequestCallback callback);

	/**
	 * Callback triggered when a prices request is returned in response to a request
	 * @param priceList A list of purchase prices of products
	 */
	void onPricesReceived(ProductList priceList);

	/**
	 * Callback triggered when a purchase succeeds or fails
	 */
	void onPurchaseSuccess();
	/**
	 * PaymentProviderManager calls this when the server rejects transaction creation or its
	 * success response has no transactionId. The purchase is then never handed to the provider.
	 */
	void onPurchaseFailure();

	/**
	 * Callback triggered when a payment provider is enabled or disabled.  If enabled,
	 * purchases may be performed and data retrieved for that payment provider.
	 */
	void onPaymentProviderEnabled();
	void onPaymentProviderDisabled();
}
