/*
 * Wraps a parsed directions reply that holds a status and a list of routes, and reads the first
 * leg of the first route for a text summary, an end location, the steps and a flattened path.
 * Every accessor catches any exception from a missing route, leg or field and returns null
 * instead, so callers must check for null. getTerminalPoints builds on getPolylinePoints, which
 * builds on getSteps.
 */
package jp.minodex.core.json.google.response;

import android.util.Log;

import androidx.core.util.Pair;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jp.minodex.core.application.AppUtil;
import jp.minodex.core.json.google.component.Leg;
import jp.minodex.core.json.google.component.Location;
import jp.minodex.core.json.google.component.Route;
import jp.minodex.core.json.google.component.Step;

public class DirectionsResponse {
	private String status;
	private List<Route> routes;
	
	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	public List<Route> getRoutes() {
		return routes;
	}
	public void setRoutes(List<Route> routes) {
		this.routes = routes;
	}

	public String getSummary() {
		String ret;
		try {
			// Joins the first leg's distance text and duration text with a single space; empty
			// routes or legs throw here, so the result is null.
			ret = String.format("%s %s", 
					this.routes.get(0).getLegs().get(0).getDistance().getText(),
					this.routes.get(0).getLegs().get(0).getDuration().getText());
		} catch (Exception e) {
			ret = null;
		}
		return (ret);
	}
	public List<LatLng> getPolylinePoints() {
		List<LatLng> ret;
		try {
			ret = new ArrayList<LatLng>();
			// Each step's decoded points are appended in step order, so the list runs from the
			// first step's start to the last step's end; a null step list throws here and is
			// logged.
			for (Step i : this.getSteps())
				for (LatLng j : i.getPolyline().getDecodedPoints())
					ret.add(j);
		} catch (Exception e) {
			Log.e(AppUtil.getTag(), "getPolylinePoints: ", e);
			ret = null;
		}
		return (ret);
	}
	public Pair<LatLng, LatLng> getTerminalPoints() {
		Pair<LatLng, LatLng> ret;
		try {
			List<LatLng> polylinePoints = this.getPolylinePoints();
			// The pair holds the last decoded point first and the first point second; an empty or
			// null point list throws here, so the result is null.
			ret = new Pair<LatLng, LatLng>(
					polylinePoints.get(polylinePoints.size() - 1),
					polylinePoints.get(0));
		} catch (Exception e) {
			ret = null;
		}
		return (ret);
	}
	public List<Step> getSteps() {
		List<Step> ret;
		try {
			ret = this.routes.get(0).getLegs().get(0).getSteps();
		} catch (Exception e) {
			Log.e(AppUtil.getTag(), "getSteps: ", e);
			ret = null;
		}
		return (ret);
	}
	public Location getEndLocation() {
		Location ret;
		try {
			ret = this.routes.get(0).getLegs().get(0).getEnd_location();
		} catch (Exception e) {
			ret = null;
		}
		return (ret);
	}
}
