/*
 * Sectioned list adapter whose data is a list of (title, items) pairs flattened into one range of
 * positions: counts, items, section lookups and headers all walk dataSource in order, summing item
 * counts. It also merges paged JSON search replies whose sections are keyed by title. Paging state
 * and error handling are posted onto the Handler created with the adapter.
 */
package jp.minodex.core.list;

import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import jp.minodex.core.application.AppUtil;
import jp.minodex.core.fragment.CoreFragment;
import jp.minodex.guide.R;
import jp.minodex.guide.log.LogData;
import jp.minodex.guide.log.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class CoreAdapter extends AmazingAdapter {
	public Fragment fragment;
	public JSONObject jsonObject;
	public JSONArray jsonArray;
	/**
	 * Each pair is a section title and its items; a flat position runs through the sections in
	 * list order.
	 */
	public List<Pair<String, ? extends List<?>>> dataSource;
	/**
	 * The no-argument Handler binds to the looper of the thread that builds the adapter, so posted
	 * work runs on that thread.
	 */
	public Handler handler = new Handler();
	
	public CoreAdapter(Fragment fragment) {
		this.fragment = fragment;
		dataSource = new ArrayList<>();
	}
	@Override
	protected void onNextPageRequested(int page) {
	}
	@Override
	protected void bindSectionHeader(View view, int position, boolean displaySectionHeader) { 
		Object[] sections = getSections();
		int sectionIndex = getSectionForPosition(position);
		String title = (String)sections[sectionIndex];
        TextView tvSection=(TextView)view.findViewById(R.id.section);
        // Titles that are null or the literal text "null" count as no title and hide the header;
        // the position must fall inside getCount, because a position past the end gives section
        // -1.
        if (displaySectionHeader && title != null && !title.equals("null")) {
        	tvSection.setText(title);
        	tvSection.setPadding(8, 8, 0, 0);
	        tvSection.setVisibility(View.VISIBLE);
        } else {
        	tvSection.setVisibility(View.GONE);
        }
	}
    @Override
    public void configurePinnedHeader(View header, int position, int alpha) { 
        Object[] sections = getSections();
        int sectionIndex=getSectionForPosition(position);
        String title=(String)sections[sectionIndex];
        TextView tvSection=(TextView)header;
        if (title != null && !title.equals("null")) {
        	tvSection.setText(title);
       		tvSection.setBackgroundDrawable(fragment.getActivity().getResources().getDrawable(R.drawable.table_section_view_blue));
       		tvSection.setPadding(8, 8, 0, 0);
        	// Shifting alpha into the top byte leaves RGB at zero, so alpha 255 gives opaque black
        	// 0xFF000000 and alpha 0 gives fully transparent text.
        	tvSection.setTextColor(alpha << 24);
        } else {
        	tvSection.setBackgroundColor(0);
        	tvSection.setTextColor(0);
        }
    }
    @Override
    public int getSectionForPosition(int position) {
    	int ret = -1;
    	if (dataSource == null) {
    		return ret;
    	}
    	int count = 0;
    	for (int i = 0; i < dataSource.size(); i++) {
    		// With section sizes [3, 2, 4], position 4 satisfies 3 <= 4 < 5 and returns section 1;
    		// positions at or beyond 9 return -1.
    		if (position >= count && position < (count + dataSource.get(i).second.size())) {
    			return (i);
    		}
    		count += dataSource.get(i).second.size();
    	}
    	return ret;
    }
    @Override
    public Object[] getSections() {
    	String ret[] = new String[dataSource.size()];
    	for (int i = 0; i < dataSource.size(); i++) {
    		ret[i] = dataSource.get(i).first;
    	}
		return (ret);
      }
    @Override
    public int getPositionForSection(int section) {
        if (dataSource == null) {
            return 0;
        }
        // Out-of-range sections are clamped, so with sizes [3, 2, 4] section 7 becomes 2 and
        // returns 5; an empty dataSource returns 0.
        if (section < 0) section = 0;
        if (section >= dataSource.size()) section = dataSource.size() - 1;
        int c = 0;
        for (int i = 0; i < dataSource.size(); i++) {
            if (section == i) {
                return c;
            }
            c += dataSource.get(i).second.size();
        }
        return 0;
    }
    public void fetchFailure(final Exception e) {
		Log.e(TAG, "fetchFailure: ", e);
		// Hiding the indicator is posted to the handler's thread; the fragment must be a
		// CoreFragment or the cast throws there.
		handler.post(new Runnable() {
			@Override
			public void run() {
				((CoreFragment)fragment).hideIndicator();
			}
		});
		LogData data = new LogData();
		data.prettyFunction = AppUtil.getTag();
		// A null exception still produces a log record, with placeholder text.
		if (e != null) {
			data.message = "Error occured. See exception message in \"response\". ";
			data.response = e.getMessage();
		} else {
			data.message = "Unknown error occured.";
			data.response = "No exception message.";
		}
		Logger.getInstance().send(fragment.getActivity(), data);
    }
	@Override
	public int getCount() {
		if (dataSource == null) {
			return 0;
		}
		int ret = 0;
		for (int i = 0; i < dataSource.size(); i++) {
			ret += dataSource.get(i).second.size();
		}
		return ret;
	}
	@Override
	public Object getItem(int position) {
		if (dataSource == null) {
			return null;
		}
		int start = 0;
		int end = 0;
		for (int i = 0; i < dataSource.size(); i++) {
			end = start + dataSource.get(i).second.size();
			if (position >= start && position < end) {
				// The position is made relative to the section start: with sizes [3, 2], position
				// 4 gives item 1 of the second section.
				return (dataSource.get(i).second.get(position - start));
			}
			start = end;
		}
		return null;
	}
	@Override
	public long getItemId(int position) {
		return position;
	}
	@Override
	public View getAmazingView(int position, View convertView, ViewGroup parent) {
		return null;
	}
	public void notifyNoMorePagesIfNeeded(final JSONObject response) throws Exception {
		if (response.has("nbResults") &&
			response.has("page") &&
			response.has("limit")) {
			int nbResults = response.getInt("nbResults");
			int page = response.getInt("page");
			int limit = response.getInt("limit");
			// page * limit is the number of items delivered so far: page 2, limit 20 and nbResults
			// 45 give 40 < 45, so more pages may follow. A reply missing any of the three keys is
			// treated as the last page.
			if (page * limit < nbResults) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						notifyMayHaveMorePages();
					}
				});
			} else {
				handler.post(new Runnable() {
					@Override
					public void run() {
						notifyNoMorePages();
					}
				});
			}
		} else {
			handler.post(new Runnable() {
				@Override
				public void run() {
					notifyNoMorePages();
				}
			});
		}
	}
	public JSONArray searchResultsForSectionTitle(JSONArray sections, String title) throws Exception {
		JSONArray ret = null;
		for (int j = 0; j < sections.length(); j++) {
			JSONObject newSection = (JSONObject)sections.get(j);
			// Sections whose title is null or the text "null" never match, and the first matching
			// section wins.
			String newTitle = newSection.getString("title");							
			if (newTitle != null &&
				!newTitle.equals("null") &&
				newTitle.equals(title)) {
				ret = newSection.getJSONArray("results");
				break;
			}
		}
		return (ret);
	}
	public boolean hasSectionTitle(JSONArray sections, String title) throws Exception {
		boolean ret = false;
		for (int j = 0; j < sections.length(); j++) {
			JSONObject newSection = (JSONObject)sections.get(j);
			String newTitle = newSection.getString("title");							
			if (newTitle != null &&
				!newTitle.equals("null") &&
				newTitle.equals(title)) {
				ret = true;
				break;
			}
		}
		return (ret);
	}
	public JSONObject mergeResponse(String response) throws Exception {
		// With no stored object the reply is returned as is; this method does not assign
		// jsonObject, so callers must keep the merged result themselves.
		if (jsonObject == null) {
			JSONObject ret = new JSONObject(response);
			notifyNoMorePagesIfNeeded(ret);
			return (ret);
		} else {
			JSONObject newObj = new JSONObject(response);
			JSONArray newSections = newObj.getJSONArray("sections");
			JSONArray sections = this.jsonObject.getJSONArray("sections");
			JSONArray sectionsRet = new JSONArray();
			// Existing sections keep their order, and new results for the same title are appended
			// into the existing results array object, which also changes this.jsonObject. Untitled
			// existing sections are kept unchanged.
			for (int i = 0; i < sections.length(); i++) {
				JSONObject section = (JSONObject)sections.get(i);
				String title = section.getString("title");
				JSONArray results = section.getJSONArray("results");
				if (title != null && !title.equals("null")) {
					JSONArray newResults = searchResultsForSectionTitle(
							newSections, title);
					if (newResults != null) {
						for (int k = 0; k < newResults.length(); k++) {
							results.put(results.length(), newResults.get(k));
						}
					}
				}
				JSONObject sectionRet = new JSONObject();
				sectionRet.put("title", title);
				sectionRet.put("results", results);
				sectionsRet.put(sectionRet);
			}
			// New sections whose title is not already present are appended after the old ones; new
			// untitled sections are dropped.
			for (int j = 0; j < newSections.length(); j++) {
				JSONObject newSection = (JSONObject)newSections.get(j);
				String title = newSection.getString("title");
				if (title != null && !title.equals("null")) {
					if (this.hasSectionTitle(sections, title) == false) {
						JSONArray newResults = newSection.getJSONArray("results");
						JSONObject sectionRet = new JSONObject();
						sectionRet.put("title", title);
						sectionRet.put("results", newResults);
						sectionsRet.put(sectionRet);
					}
				}
			}
			JSONObject ret = new JSONObject();
			ret.put("sections", sectionsRet);
			// Paging fields come from the newest reply, so the no-more-pages check uses its page
			// number.
			ret.put("responseType", newObj.get("responseType"));
			ret.put("nbResults", newObj.get("nbResults"));
			ret.put("page", newObj.get("page"));
			ret.put("limit", newObj.get("limit"));
			notifyNoMorePagesIfNeeded(ret);
			return (ret);
		}
	}
}
