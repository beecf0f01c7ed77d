/*
 * Shows an HTML page in a WebView, either loaded straight from an http: or file: URL or built from
 * a localized asset template whose placeholders are filled with app and diagnostic data.
 * onCreateView resolves contentUrl from the tag and wires up link handling and the contact icon;
 * onResume calls reload each time the fragment comes back to the foreground. Links inside a page
 * never navigate the WebView itself: file: links open another instance of this fragment as a
 * dialog, and any other link goes to an external app. The fragment also offers actions that mail
 * site exports, open the showGatewaysForFirmwareUpdate fragment and record license acceptance
 * before starting discovery.
 */
package ch.feller.common.fragments;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import ch.feller.common.ApplicationDataService;
import ch.feller.common.CommonApplication;
import ch.feller.common.R;
import ch.feller.common.activities.MainActivity;
import ch.feller.common.communication.SynchronizationManager;
import ch.feller.common.data.Site;
import ch.feller.common.tags.ClickableItemTag;
import ch.feller.common.utils.data.ExportUtils;
import ch.feller.common.utils.data.FileUtils;
import ch.feller.common.utils.data.JsonUtils;
import ch.feller.common.utils.graphics.GraphicsUtils;
import ch.feller.common.utils.language.LanguageUtils;
import ch.feller.common.utils.network.NetworkUtils;
import ch.feller.common.utils.settings.SettingsManager;
import ch.feller.common.widget.WidgetDetailActivity;

import java.io.File;
import java.util.ArrayList;

public class WebViewFragment extends CommonFragment
{
  /**
   * Holds either an http: or file: URL that is loaded as is, or a template key that reload turns
   * into an asset path; setContentUrl fills it once in onCreateView.
   */
  protected String contentUrl;
  protected WebView content;
  private ImageView bigIcon;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    // Runs first because reload, triggered by every onResume, reads contentUrl.
    setContentUrl();
    rootView = inflater.inflate(R.layout.fragment_html, container, false);
    if (getShowsDialog())
    {
      fragmentToolbar = rootView.findViewById(R.id.fragment_toolbar);
      // In dialog mode the toolbar shrinks to 36 dp only when the host is the widget detail
      // activity; other hosts keep the layout height.
      if (fragmentToolbar != null && getMainActivity() instanceof WidgetDetailActivity)
      {
        ViewGroup.LayoutParams layoutParams = fragmentToolbar.getLayoutParams();
        layoutParams.height = GraphicsUtils.getPixelsFromDp(getContext(), 36);
        fragmentToolbar.setLayoutParams(layoutParams);
      }
    }

    initFragment();
    content = rootView.findViewById(R.id.content);
    content.setWebViewClient(new WebViewClient()
    {
      // file: links open as a help dialog, all other links in an external app
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url)
      {
        if (url.startsWith("file:"))
        {
          ClickableItemTag tag = new ClickableItemTag(getString(R.string.str_help), "showInfoScenes", false);
          // The URL becomes the new tag's key, and setContentUrl in the new fragment prefers a
          // non-empty key, so that dialog loads the file directly.
          tag.setKey(url);
          tag.setShowAsDialog(true);
          getMainActivity().getFragmentHelper().showFragment(WebViewFragment.this, tag, true);
        }
        else
        {
          Intent i = new Intent(Intent.ACTION_VIEW);
          i.setData(Uri.parse(url));
          startActivity(i);

        }
        // Returning true for every URL keeps the WebView from navigating on its own, so the shown
        // page stays until reload replaces it.
        return true;
      }
    });
    bigIcon = rootView.findViewById(R.id.big_icon);
    // Only the contact info page shows the large icon, and tapping it starts the mail flow in
    // contact().
    if (clickableItemTag.getIdentifier().equals("showInfoContact"))
    {
      bigIcon.setImageDrawable(GraphicsUtils.getTintedLargeIcon("1668_Kontakt", ContextCompat.getColor(getMainActivity(), R.color.fellerRed), getMainActivity()));
      bigIcon.setOnClickListener(new View.OnClickListener()
      {
        @Override public void onClick(View v)
        {
          contact();
        }
      });
      bigIcon.setVisibility(View.VISIBLE);
    }
    else
    {
      bigIcon.setVisibility(View.GONE);
    }
    return rootView;
  }

  @Override
  public void onResume()
  {
    super.onResume();
    reload();
  }

  public void reload()
  {
    // Clears the previous page first, so old content is not left on screen while a URL loads or a
    // template is assembled.
    content.loadUrl("about:blank");
    if (contentUrl.startsWith("http:") || contentUrl.startsWith("file:"))
    {
      content.loadUrl(contentUrl);
    }
    else
    {
      // Any other value is a template key, and its asset path is built for the activity's
      // two-letter locale.
      String key = CommonApplication.getHtmlTemplateHtmlPath(LanguageUtils.getLocaleWithTwoLetters(getMainActivity()), contentUrl, false);
      String urlContent = FileUtils.readAssetsFile(getMainActivity(), key);
      if (urlContent.length() == 0)
      {
        // No translation for this page found, fall back to the default template
        key = CommonApplication.getHtmlTemplateHtmlPath(null, contentUrl, false);
        urlContent = FileUtils.readAssetsFile(getMainActivity(), key);
      }
      // The check for the ${APP_ prefix means package info is looked up only when the template
      // uses an app placeholder; the version is rendered as the name followed by the code in
      // parentheses.
      if (urlContent.contains("${APP_"))
      {
        try
        {
          PackageInfo pInfo = getMainActivity().getPackageManager().getPackageInfo(getMainActivity().getPackageName(), 0);
          urlContent = urlContent.replace("${APP_VERSION}", pInfo.versionName + " (" + pInfo.versionCode + ")");
          urlContent = urlContent.replace("${APP_NAME}", pInfo.applicationInfo.loadLabel(getMainActivity().getPackageManager()).toString());
        }
        catch (Exception e)
        {
          // package info not available, placeholders stay as they are
        }
      }
      if (urlContent.contains("${DIAG_VPN}"))
      {
        urlContent = urlContent.replace("${DIAG_VPN}", NetworkUtils.vpnDiagnosis());
      }
      if (urlContent.contains("${DIAG_DATA}"))
      {
        urlContent = urlContent.replace("${DIAG_DATA}", ApplicationDataService.getInstance().dataDiagnosis());
      }
      if (urlContent.contains("${DIAG_DISCOVERY}"))
      {
        // The copy is taken before the placeholder is replaced below, so the background result can
        // still be inserted into it.
        final String finalUrlContent = urlContent;
        new AsyncTask()
        {
          @Override protected Object doInBackground(Object[] params)
          {
            return NetworkUtils.discoveryDiagnosis();
          }

          // Runs on the main thread after reload has returned, so this second load replaces the
          // page shown at the end of reload with the real discovery diagnosis.
          @Override protected void onPostExecute(Object s)
          {
            content.loadDataWithBaseURL(CommonApplication.getHtmlBasePathForLanguage(LanguageUtils.getLocaleWithTwoLetters(getMainActivity())), finalUrlContent.replace("${DIAG_DISCOVERY}", (String) s), "text/html", "utf-8", null);
          }
        }.execute();
        // Until the background task finishes, the page shows the initial text from resources in
        // place of the diagnosis.
        urlContent = urlContent.replace("${DIAG_DISCOVERY}", getContext().getString(R.string.str_discovery_diagnosis_initial_text));
      }

      if (urlContent != null)
      {
        // Using the language's HTML folder as the base URL lets relative links and images in the
        // template resolve against it.
        content.loadDataWithBaseURL(CommonApplication.getHtmlBasePathForLanguage(LanguageUtils.getLocaleWithTwoLetters(getMainActivity())), urlContent, "text/html", "utf-8", null);
      }
    }
  }

  private void setContentUrl()
  {
    // A non-empty "key" of the tag takes precedence over the contentUrl of the view definition.
    String contentUrlFromTag = clickableItemTag.getKey();
    if (contentUrlFromTag != null && contentUrlFromTag.length() > 0)
    {
      contentUrl = clickableItemTag.getKey();
    }
    else
    {
      // With no usable key, the contentUrl property of the view's JSON definition is used.
      contentUrl = JsonUtils.getStringProperty(clickableItemTag.getViewIdentifier(), "contentUrl");
    }
  }

  private void contact()
  {
    // ACTION_SEND_MULTIPLE with the message/rfc822 type lets the chooser offer mail apps that
    // accept several attachments; the subject text depends on the application variant.
    Intent emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
    if (CommonApplication.isZeptrion())
    {
      emailIntent.putExtra(Intent.EXTRA_SUBJECT, getMainActivity().getString(R.string.str_mail_contact_subject_zeptrion));
    }
    else
    {
      emailIntent.putExtra(Intent.EXTRA_SUBJECT, getMainActivity().getString(R.string.str_mail_contact_subject_knx));

    }
    emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{getMainActivity().getString(R.string.str_mail_recipient)});
    emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(getMainActivity().getString(R.string.str_mail_contact_body)));
    emailIntent.setType("message/rfc822");
    ArrayList<Uri> uris = new ArrayList<>();
    // Each non-demo site is exported to a file and shared through the FileProvider. In the other
    // application variant a gateway info file is attached as well, giving two URIs per site. With
    // no such sites, the mail still opens, just without attachments.
    for (Site site : ApplicationDataService.getInstance().getAvailableSites())
    {
      if (!site.isDemoSite())
      {
        File siteFile = ExportUtils.exportSite(site, getMainActivity());
        uris.add(FileProvider.getUriForFile(getMainActivity(), CommonApplication.getFileProvider(), siteFile));
        if (!CommonApplication.isZeptrion())
        {
          File gatewayInfoFile = ExportUtils.getGatewayInfoFile(site);
          uris.add(FileProvider.getUriForFile(getMainActivity(), CommonApplication.getFileProvider(), gatewayInfoFile));
        }
      }
    }

    emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
    getMainActivity().startActivity(Intent.createChooser(emailIntent, getString(R.string.str_contact)));
  }

  @Override public void setScenes()
  {

  }

  public void startOtau()
  {
    // Opens the showGatewaysForFirmwareUpdate fragment as a dialog for the same entity and item as
    // this page.
    ClickableItemTag tag = new ClickableItemTag(null, "showGatewaysForFirmwareUpdate", false);
    tag.setEntity(clickableItemTag.getEntity());
    tag.setItemId(clickableItemTag.getItemId());
    tag.setShowAsDialog(true);
    ((MainActivity) getActivity()).getFragmentHelper().showFragment(this, tag, true);
  }

  @SuppressWarnings("unused")
  public void acceptLicense()
  {
    // Dismisses the page and stores the acceptance. After 500 ms it starts discovery: when the tag
    // has a selector, discoverIp is called with it, otherwise the activity's general discover
    // runs.
    dismiss();
    SettingsManager.getInstance().acceptLicenceAgreement();
    new Handler().postDelayed(new Runnable()
    {
      @Override public void run()
      {
        String selector = clickableItemTag.getSelector();
        if (selector != null)
        {
          SynchronizationManager.sharedInstance().discoverIp(selector);
        }
        else
        {
          getMainActivity().discover();
        }
      }
    }, 500);
  }
}
