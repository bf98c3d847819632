/*
 * Builds a volcano map legend screen from a plist asset. onCreateView turns the "asset_url"
 * argument into a localized asset URL with AppUtil.i18nAssetURL, strips the asset prefix and
 * parses the file into plist. Only then does it inflate the layout and build the content and
 * navigation bar, both of which read that field. The root is an array of dicts: a "note" entry
 * adds a title over a white description box, and a "list" entry adds one row per item, with each
 * item's "type" choosing its row layout. The right navigation button goes back through the main
 * activity.
 */
package jp.minodex.guide.fragment;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.longevitysoft.android.xml.plist.PListXMLHandler;
import com.longevitysoft.android.xml.plist.PListXMLParser;
import com.longevitysoft.android.xml.plist.domain.Array;
import com.longevitysoft.android.xml.plist.domain.Dict;
import com.longevitysoft.android.xml.plist.domain.PList;
import com.longevitysoft.android.xml.plist.domain.PListObject;

import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.minodex.core.application.AppConfig;
import jp.minodex.core.application.AppUtil;
import jp.minodex.core.container.BaseContainerFragment;
import jp.minodex.guide.R;

import org.apache.commons.lang3.StringUtils;

public class VolcanoLegendFragment extends BaseContainerFragment
{
  private View view;
  /**
   * Path relative to the assets folder, the form AssetManager.open takes.
   */
  private String assetURL;
  /**
   * Stays null when there are no arguments or parsing fails; setupLayout and setupNavigation then
   * skip all plist content.
   */
  private PList plist;
    
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

  }
  
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    if(getArguments() != null)
    {
      String baseAssetURL = AppUtil.i18nAssetURL(getArguments().getString("asset_url"), getActivity());
      
      Pattern pattern = Pattern.compile("file:///android_asset/");
      Matcher matcher = pattern.matcher(baseAssetURL);
      assetURL = matcher.replaceAll("");
      
      parsePlist();
    }
    
    view = inflater.inflate(R.layout.volcano_legend_fragment, null);

    // Any touch moves focus to the root view; returning false lets the touch reach the children.
    view.setOnTouchListener((View v, MotionEvent event) -> {
      view.requestFocus();

      return false;
    });
    
    // The return value is not used; the content is added into the inflated view's scroll_view.
    setupLayout();
    
    setupNavigation();
    
    return view;
  }
  
  /**
   * Returns an empty detached View when there is no plist, otherwise the scroll view after adding
   * one vertical column built from the root array.
   */
  private View setupLayout()
  {
    Context context = getActivity();
      
    if(plist == null)
    {
      return new View(context);
    }
    
    ScrollView scrollView = (ScrollView) view.findViewById(R.id.scroll_view);
    
    // The cast requires the plist root to be an array.
    Array array = (com.longevitysoft.android.xml.plist.domain.Array)plist.getRootElement();
    
    LinearLayout linearLayout = new LinearLayout(context);
    ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    
    linearLayout.setLayoutParams(layoutParams);
    linearLayout.setOrientation(LinearLayout.VERTICAL);
    
    linearLayout.setBackgroundColor(context.getResources().getColor(R.color.special_gray));
    
    // Example: [note, list of 3 items] yields margin, note title, note box, margin, 3 rows, then
    // the trailing margin added after the loop. Entries of any other type add nothing.
    for(PListObject listObject : array)
    {
      Dict dict = ((Dict)listObject);
      
      /* Type */
      String type = dict.getConfiguration("type").getValue();
      
      /* Note */
      if(type.equals("note"))
      {
        addSectionMarginToLayout(linearLayout);
        addNoteToLayout(linearLayout, dict);
      }
      
      /* List */
      if(type.equals("list"))
      {
        addSectionMarginToLayout(linearLayout);
        
        Array itemArray = dict.getConfigurationArray("items");
        
        for(PListObject itemPListObject : itemArray)
        {
          addRowToLayout(linearLayout, (Dict)itemPListObject);
        }
      }
    }
    
    addSectionMarginToLayout(linearLayout);
    
    scrollView.addView(linearLayout);
    
    return scrollView;
  }
  
  private void addSectionMarginToLayout(LinearLayout linearLayout)
  {
    /* Margin */
    View sectionMarginView = new View(linearLayout.getContext());
    // The value is in pixels, so the gap's physical size varies with screen density.
    sectionMarginView.setMinimumHeight(88);
    linearLayout.addView(sectionMarginView);
  }
  
  /**
   * The title is added straight to the column on the gray background, and the description sits in
   * a separate white horizontal box below it.
   */
  private void addNoteToLayout(LinearLayout linearLayout, Dict dict)
  {
    Context context = linearLayout.getContext();
    
    TextView titleTextView = new TextView(context);
    titleTextView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    titleTextView.setText(dict.getConfiguration("title").getValue());
    titleTextView.setTextColor(context.getResources().getColor(R.color.black));
    titleTextView.setBackgroundColor(context.getResources().getColor(R.color.transparent));
    
    linearLayout.addView(titleTextView);
    
    /* Layout */
    LinearLayout layout = new LinearLayout(context);
    layout.setOrientation(LinearLayout.HORIZONTAL);
    layout.setBackgroundColor(context.getResources().getColor(R.color.white));
    
    /* Detail */
    TextView detailTextView = new TextView(context);
    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    // Margins are in pixels.
    layoutParams.setMargins(16, 16, 16, 16);
    layoutParams.gravity = Gravity.CENTER_VERTICAL;
    detailTextView.setLayoutParams(layoutParams);
    detailTextView.setText(dict.getConfiguration("description").getValue());
    detailTextView.setTextColor(context.getResources().getColor(R.color.black));
    detailTextView.setBackgroundColor(context.getResources().getColor(R.color.white));
    
    layout.addView(detailTextView);
    
    linearLayout.addView(layout);
  }
  
  /**
   * Dispatches on an exact, case-sensitive match of "type"; an item with any other type adds no
   * row.
   */
  private void addRowToLayout(LinearLayout linearLayout, Dict dict)
  {
    String type = dict.getConfiguration("type").getValue();
    
    if(type.equals("MountainTail"))
    {
      addMountainTailToLayout(linearLayout, dict);
    }
    
    if(type.equals("Proviso"))
    {
      addProvisoToLayout(linearLayout, dict);
    }
    
    if(type.equals("WalkOrForestRoad"))
    {
      addWalkOrForestRoadToLayout(linearLayout, dict);
    }
    
    if(type.equals("EvacuationArea"))
    {
      addEvacuationAreaToLayout(linearLayout, dict);
    }
  }
  
  /**
   * Builds a white row with a symbol image and a bold title. The "image" value is turned into a
   * drawable name by sanitizePlistImageName and resolved by name, and getIdentifier returns 0 if
   * no drawable has that name.
   */
  private void addMountainTailToLayout(LinearLayout linearLayout, Dict dict)
  {
    Context context = linearLayout.getContext();
        
    /* Layout */
    LinearLayout layout = new LinearLayout(context);
    layout.setOrientation(LinearLayout.HORIZONTAL);
    layout.setBackgroundColor(context.getResources().getColor(R.color.white));
    
    /* Image */
    ImageView symbolImageView = new ImageView(context);
    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    layoutParams.setMargins(16, 16, 16, 16);
    layoutParams.gravity = Gravity.CENTER_VERTICAL;
    symbolImageView.setLayoutParams(layoutParams);
    
    String imageURL = dict.getConfiguration("image").getValue();
    imageURL = sanitizePlistImageName(imageURL);
    int resId = getResources().getIdentifier(imageURL, "drawable", context.getPackageName());
    symbolImageView.setImageResource(resId);
    
    layout.addView(symbolImageView);
    
    /* Detail */
    TextView detailTextView = new TextView(context);
    LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    layoutParams1.setMargins(16, 16, 16, 16);
    layoutParams1.gravity = Gravity.CENTER_VERTICAL;
    detailTextView.setLayoutParams(layoutParams1);
    detailTextView.setText(dict.getConfiguration("title").getValue());
    detailTextView.setTextColor(context.getResources().getColor(R.color.black));
    // Size in scaled pixels (sp).
    detailTextView.setTextSize(16);
    detailTextView.setTypeface(Typeface.DEFAULT_BOLD);
    detailTextView.setBackgroundColor(context.getResources().getColor(R.color.white));
    
    layout.addView(detailTextView);
    
    linearLayout.addView(layout);
  }
  
  /**
   * Builds a white row that holds only the "description" text.
   */
  private void addProvisoToLayout(LinearLayout linearLayout, Dict dict)
  {
    Context context = linearLayout.getContext();
    
    /* Layout */
    LinearLayout layout = new LinearLayout(context);
    layout.setOrientation(LinearLayout.HORIZONTAL);
    layout.setBackgroundColor(context.getResources().getColor(R.color.white));
    
    /* Detail */
    TextView detailTextView = new TextView(context);
    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    layoutParams.setMargins(16, 16, 16, 16);
    layoutParams.gravity = Gravity.CENTER_VERTICAL;
    detailTextView.setLayoutParams(layoutParams);
    detailTextView.setText(dict.getConfiguration("description").getValue());
    detailTextView.setTextColor(context.getResources().getColor(R.color.black));
    detailTextView.setBackgroundColor(context.getResources().getColor(R.color.white));
    
    layout.addView(detailTextView);
    
    linearLayout.addView(layout);
  }
    
  /**
   * Rows of this type use exactly the MountainTail layout.
   */
  private void addWalkOrForestRoadToLayout(LinearLayout linearLayout, Dict dict)
  {
    addMountainTailToLayout(linearLayout, dict);
  }
  
  /**
   * Builds a white row with a symbol image on the left and a vertical column to its right, with a
   * bold "title" above the "description".
   */
  private void addEvacuationAreaToLayout(LinearLayout linearLayout, Dict dict)
  {
    Context context = linearLayout.getContext();
    
    /* Layout */
    LinearLayout layout = new LinearLayout(context);
    layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    layout.setOrientation(LinearLayout.HORIZONTAL);
    layout.setBackgroundColor(context.getResources().getColor(R.color.white));
    
    /* Image */
    ImageView symbolImageView = new ImageView(context);
    LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    layoutParams2.setMargins(16, 16, 16, 16);
    layoutParams2.gravity = Gravity.CENTER_VERTICAL;
    symbolImageView.setLayoutParams(layoutParams2);
    
    String imageURL = dict.getConfiguration("image").getValue();
    imageURL = sanitizePlistImageName(imageURL);
    int resId = getResources().getIdentifier(imageURL, "drawable", context.getPackageName());
    symbolImageView.setImageResource(resId);
    
    layout.addView(symbolImageView);
    
    /* Text Layout*/
    LinearLayout textLayout = new LinearLayout(context);
    LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    layoutParams1.setMargins(16, 16, 16, 16);
    layoutParams1.gravity = Gravity.CENTER_VERTICAL;
    textLayout.setLayoutParams(layoutParams1);
    textLayout.setOrientation(LinearLayout.VERTICAL);
    
    /* Title */
    TextView titleTextView = new TextView(context);
    titleTextView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    titleTextView.setText(dict.getConfiguration("title").getValue());
    titleTextView.setTextColor(context.getResources().getColor(R.color.black));
    titleTextView.setTextSize(16);
    titleTextView.setTypeface(Typeface.DEFAULT_BOLD);
    titleTextView.setBackgroundColor(context.getResources().getColor(R.color.white));
    
    textLayout.addView(titleTextView);
    
    /* Detail */
    TextView detailTextView = new TextView(context);
    detailTextView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    detailTextView.setText(dict.getConfiguration("description").getValue());
    detailTextView.setTextColor(context.getResources().getColor(R.color.black));
    detailTextView.setBackgroundColor(context.getResources().getColor(R.color.white));
    
    textLayout.addView(detailTextView);
    
    layout.addView(textLayout);
    
    linearLayout.addView(layout);
  }
  
  /**
   * The right button is set up before the plist check, so going back works even when no plist was
   * loaded.
   */
  private void setupNavigation()
  {
    LinearLayout navigationLayout = (LinearLayout)view.findViewById(R.id.navigation);
    
    View rightButtonView = navigationLayout.findViewById(R.id.right_button);
    
    TextView rightButtonTextView = (TextView)rightButtonView.findViewById(R.id.title);
    rightButtonTextView.setText(getString(R.string.volcano_legend_navigation_right_label));
    rightButtonTextView.setTextColor(getResources().getColor(R.color.blue));
    rightButtonView.setOnClickListener((View v) -> {
      AppConfig.getInstance().getMainActivity().onBackPressed();
    });
    
    if(plist == null)
    {
      return;
    }
    
    // navigation title
    com.longevitysoft.android.xml.plist.domain.Array array = (com.longevitysoft.android.xml.plist.domain.Array)plist.getRootElement();
    // The navigation title comes from the first root entry, the same entry setupLayout renders
    // first.
    Dict rootDict = (Dict)array.get(0);
    
    View navigationTitleView = navigationLayout.findViewById(R.id.navigation_title);
    
    TextView navigationTitleTextView = (TextView)navigationTitleView.findViewById(R.id.title);
    navigationTitleTextView.setText(rootDict.getConfiguration("title").getValue());
  }
  
  /**
   * Any failure, such as a missing asset or bad XML, is logged and leaves plist null.
   * Try-with-resources closes the stream in every case.
   */
  private void parsePlist()
  {
    PListXMLHandler pListXMLHandler = new PListXMLHandler();
    PListXMLParser pListXMLParser = new PListXMLParser();
    pListXMLParser.setHandler(pListXMLHandler);
    
    try(InputStream inputStream = getActivity().getAssets().open(assetURL))
    {
      pListXMLParser.parse(inputStream);
      pListXMLHandler = (PListXMLHandler)pListXMLParser.getHandler();
      plist = pListXMLHandler.getPlist();
      
    } catch(Exception e)
    {
      Log.e(AppUtil.getTag(), "Exception occured.", e);
    }
  }
  
  /**
   * Lowercases the name, puts "_" before each uppercase letter except at the very start, then
   * drops every "/". Example: "Legend/EvacuationArea" becomes "legend/_evacuation_area" and then
   * "legend_evacuation_area". Null or empty input is returned unchanged.
   */
  private String sanitizePlistImageName(String name)
  {
    if(StringUtils.isEmpty(name))
    {
      return name;
    }
      
    // Twice the length is room for an underscore before every character.
    StringBuilder sb = new StringBuilder(name.length() + name.length());
    for(int i = 0; i < name.length(); i++)
    {
      char c = name.charAt(i);
      if(Character.isUpperCase(c))
      {
        sb.append(sb.length() == 0 ? "" : '_').append(Character.toLowerCase(c));
      } else
      {
        sb.append(Character.toLowerCase(c));
      }
    }
    
    name = sb.toString();
    
    Pattern pattern = Pattern.compile("/");
    Matcher matcher = pattern.matcher(name);
    name = matcher.replaceAll("");
    
    Log.e(AppUtil.getTag(), name + "");
    
    return name;
  }
  
  /**
   * Connectivity changes trigger nothing on this screen.
   */
  @Override
  public void sendNetworkConnectivityChangedFlagToFirstFragment(boolean flag)
  {
  }
}
