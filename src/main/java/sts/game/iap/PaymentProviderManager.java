package sts.game.iap;

import android.util.Log;

import java.net.URL;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import sts.game.GameActivity;
import sts.game.iap.amazon.AmazonPaymentProviderFactory;
import sts.game.iap.googleplay.GoogleplayPaymentProviderFactory;

/**
 * Manager class controlling access to a number of payment providers
 */
public class PaymentProviderManager
{
	private final String m_clientVersion;
	/**
	 * Keyed by provider id string. Only ids registered in the constructor can ever be enabled.
	 */
	private final Map<String, PaymentProviderFactory> m_paymentProviderFactories;
	/**
	 * A TreeMap, so shutdown and re-attachment visit providers in ascending id order.
	 */
	private final Map<String, PaymentProvider> m_activePaymentProviders;
	private final GameActivity m_gameActivity;

	private URL m_transactionCreationUrl;
	private UUID m_gameId;
	private UUID m_accountId;

	/**
	 * Creates an instance.
	 *
	 * @param gameActivity The parent GameActivity instance
	 */
	public PaymentProviderManager(GameActivity gameActivity, String clientVersion,
	                              URL transactionCreationUrl, UUID gameId, UUID accountId)
	{
		Log.i(GameActivity.ms_packageName, "PaymentProviderManager:  Starting up.");

		m_gameActivity = gameActivity;
		m_clientVersion = clientVersion;
		m_paymentProviderFactories = new TreeMap<String, PaymentProviderFactory>();
		m_activePaymentProviders = new TreeMap<String, PaymentProvider>();
		m_transactionCreationUrl = transactionCreationUrl;
		m_gameId = gameId;
		m_accountId = accountId;

		//Need to add every known payment provider factory here.
        m_paymentProviderFactories.put( "amazon", new AmazonPaymentProviderFactory() );
        // Ids are matched exactly and case-sensitively. Any other string finds no factory, and
        // enabling it does nothing.
        m_paymentProviderFactories.put( "googleplay", new GoogleplayPaymentProviderFactory() );
	}

	/**
	 * Performs any cleanup and shutdown needed for all payment providers registered by the manager.
	 */
	public void shutdown()
	{
		Log.i(GameActivity.ms_packageName, "PaymentProviderManager:  Shutting down.");
		//Shutdown every payment provider to complete the cleanup
		for (Map.Entry<String,PaymentProvider> providerEntry : m_activePaymentProviders.entrySet())
		{
			PaymentProvider paymentProvider = providerEntry.getValue();
			// A factory may leave a null entry, so that entry is skipped rather than shut down.
			if ( null != paymentProvider )
			{
				paymentProvider.shutdown();
			}
		}

		// After clearing, price and purchase requests find no provider and do nothing until a
		// provider is enabled again.
		m_activePaymentProviders.clear();
	}

	/**
	 * Re-initializes the purchasing manager.  If the game Id or account Id changes,
	 * some aspects of the payment providers may share data and will need to attach to
	 * new interfaces based on those new values.
	 * @param transactionCreationUrl The URL to use for creating new transactions for purchases.
	 * @param gameId The Id of the game on the server.
	 * @param accountId The Id of the account on the server.
	 */
	public void setInitializationData(URL transactionCreationUrl, UUID gameId, UUID accountId)
	{
		Log.i(GameActivity.ms_packageName, "PaymentProviderManager:  Reinitializing.");
		// The URL is replaced on every call, even when the ids are unchanged.
		m_transactionCreationUrl = transactionCreationUrl;

		// gameId and accountId must be non-null. If both equal the stored ids, providers keep
		// their current interfaces.
		if ( !gameId.equals(m_gameId) || !accountId.equals(m_accountId) )
		{
			m_gameId = gameId;
			m_accountId = accountId;
			//Attach any running payment providers to a new interface based on the new Ids.
			for (Map.Entry<String,PaymentProvider> paymentProvider : m_activePaymentProviders.entrySet())
			{
				// Each provider gets its own interface because the provider id is part of it.
				PurchasingServiceInterface purchasingServiceInterface = new GameActivityPurchasingServiceInterface(
						m_gameActivity, m_clientVersion, paymentProvider.getKey(), m_gameId, m_accountId );
				paymentProvider.getValue().setServiceInterface(purchasingServiceInterface);
			}
		}
	}

	/**
	 * Enables a payment provider with the given identifying string.
	 * @param paymentProviderIdString The identifying string of the payment provider to enable
	 * @param actionData Any initialization data needed by the payment provider.
	 */
	public void enablePaymentProvider(String paymentProviderIdString,
	                                  Map<String,PurchasingActionData> actionData)
	{
		Log.i(GameActivity.ms_packageName, "PaymentProviderManager:  Enabling payment provider "
				+ paymentProviderIdString + ".");

		PaymentProviderFactory factory = m_paymentProviderFactories.get(paymentProviderIdString);

		if ( null != factory )
		{
			PurchasingServiceInterface purchasingServiceInterface = new GameActivityPurchasingServiceInterface(
					m_gameActivity, m_clientVersion, paymentProviderIdString, m_gameId, m_accountId );
			// Enabling an id that is already active replaces the stored provider. The previous one
			// is shut down first, so its connections and listeners are released.
			PaymentProvider previousPaymentProvider = m_activePaymentProviders.get(paymentProviderIdString);
			if ( null != previousPaymentProvider )
			{
				previousPaymentProvider.shutdown();
			}
			m_activePaymentProviders.put( paymentProviderIdString,
					factory.createPaymentProvider(purchasingServiceInterface, m_gameActivity, actionData) );
		}
	}

	/**
	 * Retrieves purchase prices for a set of products
	 * @param productIds The Ids of the products to request prices for
	 * @param paymentProviderIdString The identifying string of the payment provider to use
	 */
	public void getInAppPurchasePrices(Set<String> productIds, String paymentProviderIdString)
	{
		Log.i(GameActivity.ms_packageName, "PaymentProviderManager:  Retrieving prices.");

		// Ids that were never enabled, or were cleared by shutdown, are ignored without any
		// callback.
		PaymentProvider paymentProvider = m_activePaymentProviders.get(paymentProviderIdString);

		if ( null != paymentProvider )
		{
			paymentProvider.getPurchasePrices(productIds);
		}
	}

	/**
	 * Initiates a purchase of a product based on a set of initial option data
	 * @param productId The Id of the product to be purchased
	 * @param paymentProviderIdString The identifying string for the payment provider to use
	 * @param purchaseContext The in-app purchase context, which gives any context specific data
	 *                        to help with the construction of a purchase request
	 */
	public void beginInAppPurchase(String productId, String paymentProviderIdString,
	                               InAppPurchaseContext purchaseContext)
	{
		Log.i(GameActivity.ms_packageName,
				"PaymentProviderManager:  Starting in-app purchase of product " + productId
				+ " from provider " + paymentProviderIdString + ".");

		final PaymentProvider paymentProvider =
				m_activePaymentProviders.get(paymentProviderIdString);

		if ( null != paymentProvider )
		{
			//Send a request to the server to create a transaction.
			final GameActivityPurchasingServiceInterface serviceInterface =
					new GameActivityPurchasingServiceInterface(
							m_gameActivity, m_clientVersion, paymentProviderIdString, m_gameId,
							m_accountId );

			// productId goes in first, so a metadata entry with the key "productId" overwrites it.
			Map<String, String> transactionCreationArgs = new TreeMap<String, String>();
			//Аргументы запроса на создание транзакции
			transactionCreationArgs.put("productId", productId);
			Map<String,String> contextMetadata = purchaseContext.getMetadata();
			for ( Map.Entry<String,String> metadataEntry : contextMetadata.entrySet() )
			{
				transactionCreationArgs.put(metadataEntry.getKey(), metadataEntry.getValue());
			}

			PurchasingServiceRequest transactionRequest =
					new PurchasingServiceRequest(m_transactionCreationUrl,
							transactionCreationArgs);
			// The provider is captured now. A later shutdown or re-enable does not change which
			// provider this response starts.
			serviceInterface.sendRequest(transactionRequest, new PurchasingRequestCallback()
			{
				@Override
				public void execute(PurchasingServiceResponse response)
				{
					// With no activity, the response is dropped and no failure callback fires.
					if ( null != m_gameActivity )
					{
						//Если не получилось - сообщение об ошибке
						if ( response.getResult() == PurchasingServiceResponse.Result.R_Success )
						{
							Log.i(GameActivity.ms_packageName,
									"PaymentProviderManager:  Creation of in-app purchase for "
									+ "product " + productId + " succeeded - starting purchase.");
							//Если получилось- начинаем покупку
							Map<String, String> outputValues = response.getValues();
							// A success result with no values map neither starts a purchase nor
							// reports failure.
							if ( null != outputValues )
							{
								String transactionId = outputValues.get("transactionId");
                                //Если транзакция из ответа есть- начинаем покупать
								if ( null != transactionId )
								{
									paymentProvider.beginPurchase(transactionId, productId);
								}
                                //Если транзакции в ответе нет- ошибка
								else
								{
									Log.i(GameActivity.ms_packageName,
											"PaymentProviderManager:  No transaction id reported "
											+ "for purchase initiation "
											+ "of product " + productId + ".  Aborting purchase.");
									// Failure is reported through the interface built for this
									// request, which carries this provider id.
									serviceInterface.onPurchaseFailure();
								}
							}
						}
						else
						{
							Log.i(GameActivity.ms_packageName, "PaymentProviderManager:  Creation "
									+ "of in-app purchase for product " + productId
									+ " failed: " + response.getResultMessage());
							serviceInterface.onPurchaseFailure();
						}
					}
				}
			});
		}
	}
}
