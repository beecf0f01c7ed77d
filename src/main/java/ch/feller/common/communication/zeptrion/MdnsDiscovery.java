/*
 * Browses the local network over multicast DNS for HTTP services and keeps, for each service name
 * that NetworkUtils.isAccessPointSsid accepts, the first host address it resolves to. start runs a
 * background thread that takes a Wi-Fi multicast lock, creates a JmDNS instance bound to the
 * device's IP address and registers a listener. JmDNS callbacks start resolve requests or post map
 * updates to the main looper, where the delegate is told of each change. A one-shot timer ends the
 * browse after DISCOVERY_TIMEOUT, reports success, removes the listener, releases the lock and
 * closes JmDNS. A missing address or a failing JmDNS setup reports failure instead.
 */
package ch.feller.common.communication.zeptrion;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import ch.feller.common.CommonApplication;
import ch.feller.common.listeners.CompletionListener;
import ch.feller.common.utils.network.NetworkUtils;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceListener;

public class MdnsDiscovery
{
	public final static boolean DEBUG_MDNS = false;
	/**
	 * Browse duration in milliseconds before the timer tears everything down, so 4000 gives four
	 * seconds.
	 */
	public final static int DISCOVERY_TIMEOUT = 4000;

	public boolean shouldLog;
	public String log;

	public boolean isResumed = false;
	public MdnsDiscoveryDelegate delegate;
	/**
	 * Set by start and cleared by complete after its first call, so a second complete call
	 * notifies nobody.
	 */
	CompletionListener completionListener;

	private boolean hasResolved;
	/**
	 * Besides keeping multicast packets flowing, a non-null lock marks a browse in progress, and
	 * startMdns then starts nothing new.
	 */
	WifiManager.MulticastLock lock;
	private JmDNS jmdns = null;
	private String type = "_http._tcp.local.";
	private ServiceListener serviceListener;
	private Timer timeoutTimer;
	private Context context;

	/**
	 * Service name to host address, changed only inside runnables on the main looper;
	 * getResolvedServices returns this same instance.
	 */
	private Map<String, String> resolvedServices;

	static final class MdnsResolvedService
	{
		public String name;
		public String url;
	}

	public MdnsDiscovery(Context context)
	{
		this.context = context;
		this.resolvedServices = new HashMap<>();
	}

	public void start(CompletionListener completionListener)
	{
		// A null listener starts no browse at all.
		if (completionListener != null)
		{
			startMdns();
			// complete reads the field inside a runnable posted to the main looper, so when start
			// runs on the main thread this assignment lands before any completion is delivered.
			this.completionListener = completionListener;
		}
	}

	private void startMdns()
	{
		// Runs on the caller's thread, before the worker starts, so old results are gone even if
		// this call starts no new browse.
		resolvedServices.clear();

		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				if (lock == null)
				{
					WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
					lock = wifi.createMulticastLock("zeptrionMulticastLock");
					// Reference counted, so the single acquire below is matched by one release in
					// either the timer or a failure branch.
					lock.setReferenceCounted(true);
					lock.acquire();

					InetAddress inetAddress = NetworkUtils.getIPAddress(true);
					// Without an address JmDNS cannot be bound, so the else branch reports
					// failure.
					if(inetAddress != null)
					{
						try
						{
							jmdns = JmDNS.create(inetAddress);
							if (jmdns != null)
							{
								serviceListener = new ServiceListener()
								{
									@Override
									public void serviceAdded(final ServiceEvent ev)
									{
										// JmDNS calls listeners on its own threads; the resolve
										// request below waits, so it runs on its own thread and
										// never on the main looper.
										new Thread(new Runnable()
										{
											@Override
											public void run()
											{
												// Only accepted names are resolved; jmdns is checked
												// because the timer may already have closed and
												// cleared it.
												if (NetworkUtils.isAccessPointSsid(ev.getName()) && jmdns != null)
												{
													try
													{
														// Waits up to 2000 ms; a successful answer arrives
														// later through serviceResolved.
														jmdns.requestServiceInfo(ev.getType(), ev.getName(), 2000l);
													}
													catch (Exception e)
													{
														Log.e(CommonApplication.LOG_TAG, "MDNS service info exception " + e.toString());
													}
												}
											}
										}).start();
									}

									@Override
									public void serviceRemoved(final ServiceEvent ev)
									{
										// Removal is done on the main looper so all map changes
										// stay on one thread.
										new Handler(Looper.getMainLooper()).post(new Runnable()
										{
											@Override
											public void run()
											{
												new Handler(Looper.getMainLooper()).post(new Runnable()
												{
													@Override
													public void run()
													{
														resolvedServices.remove(ev.getName());
														if (delegate != null)
														{
															delegate.didUpdateResolvedServices(resolvedServices);
														}
													}
												});
											}
										});
									}

									@Override
									public void serviceResolved(final ServiceEvent ev)
									{
										new Handler(Looper.getMainLooper()).post(new Runnable()
										{
											@Override
											public void run()
											{
												if (NetworkUtils.isAccessPointSsid(ev.getName()))
												{
													// Only the first listed address is kept; an empty
													// list leaves the map unchanged.
													String[] addresses = ev.getInfo().getHostAddresses();
													if (addresses.length > 0)
													{
														final String hostAddress = addresses[0];
														new Handler(Looper.getMainLooper()).post(new Runnable()
														{
															@Override
															public void run()
															{
																// A repeated name overwrites its earlier address.
																resolvedServices.put(ev.getName(), hostAddress);
																if (delegate != null)
																{
																	delegate.didUpdateResolvedServices(resolvedServices);
																}
															}
														});
													}
												}
											}
										});
									}
								};

								// Registering starts the browse; events arrive until the timer
								// removes the listener.
								jmdns.addServiceListener(type, serviceListener);

								timeoutTimer = new Timer();
								TimerTask timerTask = new TimerTask()
								{
									@Override
									public void run()
									{
										// complete posts once more, so the success reaches the
										// listener two main-loop turns after the timeout.
										new Handler(Looper.getMainLooper()).post(new Runnable()
										{
											@Override
											public void run()
											{
												hasResolved = true;
												complete(true);
											}
										});

										// Teardown runs on the timer thread, in parallel with the
										// posted completion.
										if (jmdns != null)
										{
											jmdns.removeServiceListener(type, serviceListener);
										}

										if (lock != null)
										{
											lock.release();
										}
										lock = null;

										try
										{
											// Sits outside the null check; if jmdns is already
											// null the thrown exception is caught and logged.
											jmdns.close();
										}
										catch (Exception e)
										{
											Log.e(CommonApplication.LOG_TAG, "MDNS close exception " + e.toString());
										}

										jmdns = null;
									}
								};
								// One-shot schedule; the timer is not rescheduled by anything
								// here.
								timeoutTimer.schedule(timerTask, DISCOVERY_TIMEOUT);
							}
						}
						catch (Exception e)
						{
							Log.e(CommonApplication.LOG_TAG, "Discovery exception " + e.toString());
							complete(false);

							// Clearing the lock lets a later start run again after a failed setup.
							if (lock != null)
							{
								lock.release();
							}
							lock = null;
						}
					}
					else
					{
						complete(false);

						if (lock != null)
						{
							lock.release();
						}
						lock = null;
					}
				}
			}
		}).start();
	}

	/**
	 * Always delivers on the main looper, whichever thread calls it.
	 */
	void complete(final boolean success)
	{
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				if (completionListener != null)
				{
					completionListener.onCompletion(success,null);
					completionListener = null;
				}
			}
		});
	}

	/**
	 * Live map, changed on the main thread as services come and go.
	 */
	public Map<String,String> getResolvedServices()
	{
		return resolvedServices;
	}
}
