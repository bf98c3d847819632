/*
 * Shows one article fetched from the server, either as a list backed by JCCArticleAdapter or as an
 * HTML page generated into a WebView. onResume builds the request from groupID and ID and fetches
 * only while no response is cached; setupContent then picks the WebView or list path from
 * shouldShowArticleAsWebView. Both paths read the same response and the adapter's translation
 * state, so the title and body switch to translated text once the adapter has translated, and both
 * refresh the translate button. In the WebView path, paragraph text is HTML-escaped, and URLs and
 * phone numbers become links that are routed to a dial dialog, a mail app or an in-app web screen.
 */
package jp.minodex.jcc.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.util.Pair;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import icepick.Icepick;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.minodex.core.application.AppConfig;
import jp.minodex.core.application.AppUtil;
import jp.minodex.core.list.AmazingListView;
import jp.minodex.guide.R;
import jp.minodex.jcc.adapter.JCCArticleAdapter;
import jp.minodex.jcc.json.article.JCCJSONArticle;
import jp.minodex.jcc.net.JCCArticleFetcher;
import jp.minodex.jcc.net.JCCAsyncImageDownloader;
import jp.minodex.jcc.net.JCCFetcherInterface;
import jp.minodex.jcc.net.JCCResponse;
import jp.minodex.jcc.net.JCCURLParameterFactory;
import jp.minodex.jcc.net.JCCURLStringFactory;
import jp.ixsavel.jcsmart.MainActivity;

public class JCCArticleFragment extends JCCBaseFragment {
    /**
     * Request URL, derived from groupID on every onResume, so a value restored from state is
     * overwritten there.
     */
    public String URLString;
    public int groupID;
    public String parameter;
    /**
     * Cached fetch result; while it is non-null, onResume skips the network and rebuilds the UI
     * from it.
     */
    public JCCResponse response;
    public static JCCArticleFragment newInstance() {
        return new JCCArticleFragment();
    }
    public JCCArticleFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Icepick.restoreInstanceState(this, savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root view is stored in the base class field, which also uses it for tap counting,
        // the indicator and offline overlays.
        view = inflater.inflate(R.layout.jcc_article_fragment, null);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Recomputed on each resume so that the groupID and ID restored in onViewStateRestored
        // decide the request.
        URLString = JCCURLStringFactory.JCCArticle(groupID);
        parameter = JCCURLParameterFactory.JCCArticle(ID);

        Log.e(AppUtil.getTag(), URLString + ", " + parameter);
        setupNavigation();
        // Fetch only when nothing is cached; otherwise, as when coming back to this fragment,
        // rebuild the content from the cached response.
        if (response == null && URLString != null && parameter != null) {
            JCCArticleFetcher jccArticleFetcher = new JCCArticleFetcher(this);
            jccArticleFetcher.fetch(URLString, parameter, new JCCFetcherInterface.JCCFetcherInterfaceListener() {
                @Override
                public void onSucceeded(JCCResponse response) {
                    // Stored so that later resumes reuse it instead of fetching again.
                    JCCArticleFragment.this.response = response;
                    JCCArticleFragment.this.setupContent();
                }

                @Override
                public void onFailed(Exception e) {
                    // On failure nothing is shown and no retry is made; a later resume fetches
                    // again because response is still null.
                    Log.e(AppUtil.getTag(), e.getMessage());
                }
            });
        } else {
            setupContent();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (URLString != null) {
            outState.putString("URLString", URLString);
        }
        // The strings are written only when set; getString returns null for a missing key, so an
        // unset value restores as null.
        if (parameter != null) {
            outState.putString("parameter", parameter);
        }
        outState.putInt("groupID", groupID);
        outState.putInt("ID", ID);
        outState.putBoolean("shouldShowArticleAsWebView", shouldShowArticleAsWebView);

        Icepick.saveInstanceState(this, outState);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            URLString = savedInstanceState.getString("URLString");
            parameter = savedInstanceState.getString("parameter");
            groupID = savedInstanceState.getInt("groupID");
            ID = savedInstanceState.getInt("ID");
            shouldShowArticleAsWebView = savedInstanceState.getBoolean("shouldShowArticleAsWebView");
        }
        Icepick.restoreInstanceState(this, savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /** ===============================================
     * Call from others
     */
    public int ID;
    /**
     * Selects the rendering path in setupContent: true for the generated HTML page, false for the
     * list.
     */
    public boolean shouldShowArticleAsWebView;

    /** ===============================================
     * JCCArticleAdapter
     */
    public JCCArticleAdapter adapter;

    public void setupNavigation() {
        LinearLayout navigation = (LinearLayout) view.findViewById(R.id.navigation);
        // Null when the fragment has no parent fragment; the back button is then hidden instead of
        // popping a stack.
        final JCCPageContainer container = (JCCPageContainer) getParentFragment();

        // Back button.
        View backButton = navigation.findViewById(R.id.left_button);
        if (container == null){
            backButton.setVisibility(View.GONE);
        }else {
            ImageView backImage = (ImageView) backButton.findViewById(R.id.image);
            backImage.setImageResource(R.drawable.navigation_back_indicator);
            TextView backTitle = (TextView) backButton.findViewById(R.id.title);
            // Labels of up to five characters are used as they are; a null or longer label falls
            // back to the default back text.
            if (navigationBackText != null && navigationBackText.length() < 6) {
                backTitle.setText(navigationBackText);
            } else {
                backTitle.setText(getString(R.string.navigation_back_button_label));
            }
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    container.popFragment();
                }
            });
        }

        // Right button.
        View rightButton = navigation.findViewById(R.id.right_button);
        // Hidden here; setupTranslationButton, called at the end, shows it again when the locale
        // is not Japanese.
        rightButton.setVisibility(View.GONE);

        // Navigation title.
        View titleButton = navigation.findViewById(R.id.navigation_title);
        TextView subject = (TextView) titleButton.findViewById(R.id.title);
        subject.setText(getTitle());
        // 翻訳していたら。
        if (adapter != null && adapter.didTranslate && adapter.translated != null) {
            // The last element of the adapter's translated list is used as the translated title;
            // setupWebView uses the same element.
            subject.setText(adapter.translated.get(adapter.translated.size() - 1));
        }

        setupTranslationButton();
    }

    /**
     * Makes sure the adapter exists before either path runs; both paths return early while
     * response is still null.
     */
    private void setupContent() {
        if (adapter == null) {
            adapter = new JCCArticleAdapter(JCCArticleFragment.this);
        }

        if (shouldShowArticleAsWebView) {
            setupWebView();
        } else {
            setupList();
        }
    }

    public void setupWebView() {
        if (response == null) {
            return;
        }
        // Hides the list so only one of the two views is visible; setupList hides the WebView in
        // the same way.
        view.findViewById(R.id.listView).setVisibility(View.GONE);
        TextView webViewTitle = (TextView)view.findViewById(R.id.web_view_title);
        webViewTitle.setVisibility(View.VISIBLE);
        webViewTitle.setText(title);
        // 翻訳していたら。
        if (adapter != null && adapter.didTranslate && adapter.translated != null) {
            webViewTitle.setText(adapter.translated.get(adapter.translated.size() - 1));
        }

        WebViewClient webViewClient = new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // tel: links are not dialed directly; a confirmation dialog gets the whole URL and
                // starts the dial intent only on "yes".
                if(url.startsWith("tel:")){
                    DialogFragment newFragment = TelDialogFragment.newInstance(url);
                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    newFragment.show(fragmentManager, "tel_dialog");

                    return true;
                } else if (url.startsWith("mailto:")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    if (AppConfig.getInstance().getMainActivity() != null) {
                        // Flag on MainActivity that is set before this app hands control to
                        // another activity.
                        AppConfig.getInstance().getMainActivity().willStartOtherActivity = true;
                    }
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        // No app can handle the link; stay on the current page.
                    }
                    return true;
                } else if (url.startsWith("http:") || url.startsWith("https:")) {
                    ((MainActivity) requireActivity()).presentJCCModalWeb(url, url);

                    // Returning true means the WebView itself never navigates away from the
                    // generated article; http and https pages open in the app's modal web screen.
                    return true;
                }

                // Any other scheme is left for the WebView to load itself.
                return false;
            }

            @Override
            public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
                super.doUpdateVisitedHistory(view, url, isReload);
            }

            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                // Asks the user about a certificate error: "yes" calls proceed, while "no", the
                // back key and cancelling the dialog call cancel on the handler.
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage("SSL証明書が正しくないページです。開いてもよろしいですか？");
                builder.setPositiveButton("はい", (dialog, which) -> {
                    handler.proceed();
                });
                builder.setNegativeButton("いいえ", (dialog, which) -> {
                    handler.cancel();
                });

                builder.setOnKeyListener((dialog, keyCode, event) -> {
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        // Only the key-up of back is handled, so one press cancels once, and
                        // returning true keeps the dialog from handling that press again.
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            handler.cancel();
                            dialog.dismiss();
                            return true;
                        }
                    }
                    return false;
                });

                builder.setOnCancelListener(dialog -> handler.cancel());
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            }
        };
        WebView webView = (WebView) view.findViewById(R.id.web_view);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setJavaScriptEnabled(true); //JavaScript有効
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);//HTML５ 用
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);

        webView.getSettings().setBuiltInZoomControls(true); //Zoom 使用
        webView.setBackgroundColor(Color.TRANSPARENT);

        webView.setWebViewClient(webViewClient);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                ((MainActivity) requireActivity()).presentFileChooser(filePathCallback, fileChooserParams);

                // Returning true tells the WebView that the activity now owns filePathCallback and
                // will deliver the chosen files.
                return true;
            }
        });
        webView.setVisibility(View.VISIBLE);

        // Pairs of (type, value) in article order; when the adapter has translated, the translated
        // data source built from adapter.translated is used instead.
        List<Pair<String, String>> results = ((JCCJSONArticle)response.get()).getDataSource();
        if (adapter != null && adapter.didTranslate && adapter.translated != null) {
            results = ((JCCJSONArticle)response.get()).getTranslatedDataSource(adapter.translated);
        }
        StringBuilder data = new StringBuilder();
        // Fixed head with a viewport that allows zooming up to 3x, phone-number detection and CSS
        // that makes images and divs full width.
        data.append("<!DOCTYPE html><html lang=\"ja\"><head><meta charset=\"UTF-8\" /><meta name=\"viewport\" content=\"width=device-width, initial-scale=1, maximum-scale=3, user-scalable=yes\" /><meta name=\"format-detection\" content=\"telephone=yes\" /><title>OutputOfJCCArticleAsHTML</title><style>body, div { margin:0; padding:0; font-family: sans-serif; -webkit-text-size-adjust: 100%; }p { padding-left:0.5em; padding-right:0.5em; line-height:1.2em; font-size:14px; }img { width:100%; }div { width:100%; }</style></head><body>");
        for (Pair<String, String> result:results) {
            if (result.first.equals(JCCJSONArticle.TYPE_COLUMN)) {
                // Escaped first, so article text shows literally and only the anchors added below
                // become tags.
                String paragraphHtml = escapeHtml(result.second);

                // すべてのURLを取得。
                List<String> URLs = getURLs(paragraphHtml);
                List<String> placeholders = new ArrayList<>();
                Integer count = 0;
                for (String URL:URLs) {
                    String placeholder = String.format(Locale.US, "__URL_%d__", count++);
                    paragraphHtml = paragraphHtml.replace(URL, placeholder);
                    placeholders.add(placeholder);
                }

                // セットしなおし。
                for (int i = 0; i < URLs.size(); i++) {
                    String one = URLs.get(i);
                    String oneReplaced = replaceURLToLink(one);
                    paragraphHtml = paragraphHtml.replace(placeholders.get(i), oneReplaced);
                }

                // すべての電話番号を取得。
                List<String> phoneNumbers = getPhoneNumbers(removeURLs(paragraphHtml, URLs));
                for (String phoneNumber:phoneNumbers) {
                    String replacedPhoneNumber = replacePhoneNumberToLink(phoneNumber);
                    paragraphHtml = paragraphHtml.replaceAll(phoneNumber, replacedPhoneNumber);
                }

                // Line breaks are converted after all linking, so a URL or number that spans a
                // newline is never joined across a <br>.
                paragraphHtml = paragraphHtml.replaceAll("\n", "<br>");
                data.append(String.format(Locale.US, "<p>%s</p>", paragraphHtml));
            }
            if (result.first.equals(JCCJSONArticle.TYPE_IMAGE_URL)) {
                // The image URL is escaped so that a quote in it cannot end the src attribute.
                data.append(String.format(Locale.US, "<div><img src=\"%s\" /></div>", escapeHtml(result.second)));
            }
        }
        data.append("</body></html>");

        String html = new String(data);
        // loadData with "base64" encoding keeps characters such as # and % in the page from being
        // read as URL syntax; html.getBytes uses the platform default charset, which on Android is
        // UTF-8, matching the meta charset.
        String base64Html = Base64.encodeToString(html.getBytes(), Base64.NO_PADDING);
        Log.e(AppUtil.getTag(), "setupWebView: " + html);
        webView.loadData(base64Html, "text/html", "base64");

        // Refreshes the translate button label after the page is built.
        setupTranslationButton();
    }

    /**
     * The pattern matches a letters-only scheme and colon, up to three slashes, an optional
     * user:password@ part, a host, then an optional port, path, query and fragment. Every match is
     * kept, duplicates included.
     */
    private static List<String> getURLs(String string) {
        List<String> result = new ArrayList<>();

        String ex = "(?:([A-Za-z]+):)(?:/{0,3})(?:([^:](?:[0-9A-Za-z-.~!$&'()*+,;=]|%[0-9a-f]{2})*):([^@](?:[0-9A-Za-z-.~!$&'()*+,;=]|%[0-9a-f]{2})*)@)?([^:][0-9A-Za-z\\-?<!.]+)(?::(\\d{1,5}))?(?:/([^?#](?:[0-9A-Za-z/\\-_.~!$&'()*+,;=:@]|%[0-9A-Za-f]{2})*))?(?:\\?([^#](?:[0-9A-Za-z\\-_.~!$&'()*+,;=:@]|%[0-9A-Za-f]{2})*))?(?:#((?:[0-9A-Za-z/\\-_.~!$&'()*+,;=:@]|%[0-9A-Za-f]{2})*))?";
        Pattern pattern = Pattern.compile(ex);
        Matcher matcher = pattern.matcher(string);
        while (matcher.find()) {
            String URL = matcher.group();
            result.add(URL);
        }

        // 長いURLから順に並べる。
        result.sort((o1, o2) -> Integer.compare(o2.length(), o1.length()));

        return result;
    }

    /**
     * Deletes every occurrence of each URL; the result is used only to search for phone numbers
     * and is never displayed.
     */
    private static String removeURLs(String string, List<String> URLs) {
        String result = new String(string);
        for (String url:URLs) {
            result = result.replace(url, "");
        }
        return result;
    }

    /**
     * Matches hyphenated numbers that start with 0 in several group sizes, such as "03-1234-5678"
     * through 0\d-\d{4}-\d{4}, or bare runs of 10 or 11 digits. The HashSet removes repeats, so
     * each number is replaced once in setupWebView; the order after that is unspecified.
     */
    private static List<String> getPhoneNumbers(String string) {
        List<String> result = new ArrayList<>();
        String ex = "(0\\d{3}-\\d{3}-\\d{4}|0\\d{3}-\\d{3}-\\d{3}|0\\d-\\d{4}-\\d{4}|0\\d{3}-\\d{2}-\\d{4}|0\\d0-\\d{4}-\\d{4}|0\\d{2}-\\d{3}-\\d{4}|\\d{10,11})";
        Pattern pattern = Pattern.compile(ex);
        Matcher matcher = pattern.matcher(string);
        while (matcher.find()) {
            result.add(matcher.group());
        }

        // Remove duplicate phone numbers.
        List<String> duplicateRemoved = new ArrayList<>(new HashSet<>(result));
        return duplicateRemoved;
    }

    private static String replaceURLToLink(String string) {
        // A javascript: URL, in any letter case because of the lowercase compare, is returned as
        // plain text rather than as a link.
        if (string.toLowerCase(Locale.US).startsWith("javascript:")) {
            return string;
        }
        return "<a href=\"" + string + "\">" + string + "</a>";
    }

    /**
     * "&" is escaped first so the entities added by the later replaces are not escaped again. Done
     * the other way, "<" would end up as "&amp;lt;".
     */
    private static String escapeHtml(String string) {
        return string.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;");
    }

    private static String replacePhoneNumberToLink(String string) {
        // The tel: href is caught by shouldOverrideUrlLoading, which shows TelDialogFragment.
        return "<a href=\"tel:" + string + "\">" + string + "</a>";
    }

    private void setupList() {
        if (response == null) {
            return;
        }
        View webView = view.findViewById(R.id.web_view);
        webView.setVisibility(View.GONE);

        final ColorDrawable divider = new ColorDrawable(getResources().getColor(R.color.white));
        AmazingListView listView = (AmazingListView) view.findViewById(R.id.listView);
        listView.setVisibility(View.VISIBLE);
        listView.setDivider(divider);
        listView.setDividerHeight(1);
        // The adapter's sections use an orange pinned header inflated against the list, without
        // being attached.
        listView.setPinnedHeaderView(LayoutInflater.from(getActivity()).inflate(R.layout.table_section_view_orange, listView, false));
        listView.setItemsCanFocus(false);
        listView.setAdapter(adapter);

        // Extra image URLs from the article; when there are none, the method returns here, before
        // the download and the button refresh.
        List<String> extColFileURLs = ((JCCJSONArticle)response.get()).getExtColFileURLs();
        if (extColFileURLs == null) {
            return;
        }
        // Download images.
        JCCAsyncImageDownloader downloader = new JCCAsyncImageDownloader(getActivity());
        downloader.download(extColFileURLs, new JCCAsyncImageDownloader.JCCAsyncImageDownloaderListener() {
            @Override
            public void preExecute() {

            }

            @Override
            public void postExecute() {
                // Redraws the rows once downloads end, so the adapter can show the images; cancel
                // redraws in the same way.
                adapter.notifyDataSetChanged();
            }

            @Override
            public void progressUpdate(int index) {
                Log.e(AppUtil.getTag(), "Progress:" + index);
            }

            @Override
            public void cancel() {
                adapter.notifyDataSetChanged();
            }
        });

        setupTranslationButton();
    }

    /** ===============================================
     * Translation button action.
     * JCCArticleAdapter
     */
    public void setupTranslationButton() {
        LinearLayout navigation = (LinearLayout) view.findViewById(R.id.navigation);
        View rightButton = navigation.findViewById(R.id.right_button);
        // 日本語ならボタンを非表示にする。
        if (AppUtil.isJapanese()) {
            rightButton.setVisibility(View.GONE);
            return;
        }
        rightButton.setVisibility(View.VISIBLE);

        rightButton.setOnClickListener((v) -> {
            if (adapter != null) {
                adapter.doTranslation();
            }
        });
        TextView rightTitle = (TextView) rightButton.findViewById(R.id.title);
        rightTitle.setText(getString(R.string.jcc_translate_do_button));
        if (adapter != null && adapter.didTranslate) {
            rightTitle.setText(getString(R.string.jcc_translate_undo_button));
        }
    }

    /** ===============================================
     * Alert.
     */
    public static class TelDialogFragment extends DialogFragment {
        /**
         * The argument is the whole tel: URL, and onClick parses it back unchanged as the intent
         * data.
         */
        public static TelDialogFragment newInstance(String number) {
            TelDialogFragment dialog = new TelDialogFragment();
            Bundle arguments = new Bundle();
            arguments.putString("tel_number", number);
            dialog.setArguments(arguments);
            return dialog;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("確認");
            builder.setMessage("発信しますか?");
            builder.setPositiveButton("はい", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Read from arguments, which the fragment keeps when the dialog is recreated.
                    String phoneNumber = (String)getArguments().get("tel_number");

                    Intent intent = new Intent();
                    // ACTION_VIEW with a tel: URI opens the dialer with the number filled in
                    // rather than placing the call.
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(phoneNumber));
                    if (AppConfig.getInstance().getMainActivity() != null) {
                        AppConfig.getInstance().getMainActivity().willStartOtherActivity = true;
                    }
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        // No app can handle the link; stay on the current page.
                    }
                }
            });
            builder.setNegativeButton("いいえ", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });
            return builder.create();
        }
    }
}
