/*
 * Holds two collections of Commons, commons and jmx, and groups their items by commons_category.
 * getSortedCategories builds an ordered category list, and one public getter per known category
 * filters the matching collection. getCommonsList(String) reaches those getters by reflection from
 * a category name, and getSortedTranslateSources walks the ordered categories through it to
 * flatten each item's pn_title and pn_body into one list. getSectionTitle maps a category name to
 * a string resource.
 */
package jp.minodex.core.json.commons;

import android.content.Context;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import jp.minodex.core.application.AppUtil;
import jp.minodex.guide.R;

public class IndexResponse {
    /**
     * Read for IndexType.COMMONS; jmx is read for IndexType.JMX. The helpers below cast both to
     * List, so they must hold List instances.
     */
    private Collection<Commons> commons;
    private Collection<Commons> jmx;

    public Collection<Commons> getCommons() {
        return commons;
    }

    public void setCommons(Collection<Commons> commons) {
        this.commons = commons;
    }

    public Collection<Commons> getJmx() {
        return jmx;
    }

    public void setJmx(Collection<Commons> jmx) {
        this.jmx = jmx;
    }

    public List<String> getSortedCommonsCategories() {
        return getSortedCategories(IndexType.COMMONS);
    }

    public List<String> getSortedJmxCategories() {
        return getSortedCategories(IndexType.JMX);
    }

    /**
     * Expects the chosen collection to be set. The result holds a fixed seed category, then each
     * distinct non-null category in order of first appearance, then every master category not yet
     * present. For example, COMMONS data with Shelter, Event, Shelter and null gives
     * EvacuationOrder, Shelter, Event, CivilProtection, GeneralInformation, FamiliariseRiver.
     */
    private List<String> getSortedCategories(IndexType type) {
        List<Commons> list = (List<Commons>)commons;
        if (type == IndexType.JMX) {
            list = (List<Commons>)jmx;
        }

        List<String> categories = new ArrayList<>();
        // The seed keeps this category first whatever order the data arrives in; it is also in
        // masters, where it is skipped as a duplicate.
        if (type == IndexType.COMMONS) {
            categories.add("EvacuationOrder");
        } else {
            categories.add("WeatherEmergencyWarningsAndWarningsAndAdvisories");
        }

        // Categories found in data are kept even if they are not in masters, so later lookups can
        // meet names with no getter or title.
        for (Commons commons : list) {
            boolean exists = false;
            for (String category : categories) {
                if (commons.getCommons_category() != null && commons.getCommons_category().equals(category)) {
                    exists = true;
                }
            }

            // Items without a category add nothing here.
            if (commons.getCommons_category() != null && !exists) {
                categories.add(commons.getCommons_category());
            }
        }

        // Appending masters makes every known category appear even with no items, in this array's
        // order after the data-driven ones.
        String[] masters = new String[]{
                "CivilProtection",
                "GeneralInformation",
                "Event",
                "EvacuationOrder",
                "FamiliariseRiver",
                "Shelter",
        };
        if (type == IndexType.JMX) {
            masters = new String[]{
                    "WeatherEmergencyWarningsAndWarningsAndAdvisories",
                    "SedimentDisastersWarningFromJMA",
                    "TornadoWarning",
                    "FloodForecastingFromJMA",
                    "SeismicIntensityInformation",
                    "EarthquakeAndSeismicIntensityInformation",
                    "TsunamiForecast",
                    "VolcanicForecastsAndWarnings"
            };
        }
        // Any master already present, from the seed or the data, is skipped, so each name appears
        // once.
        for (String str : masters) {
            boolean exists = false;
            for (String category : categories) {
                if (category.equals(str)) {
                    exists = true;
                }
            }
            if (exists) {
                continue;
            }
            categories.add(str);
        }

        return categories;
    }

    /**
     * Chooses which collection, commons or jmx, a method reads.
     */
    public enum IndexType {
        COMMONS,
        JMX
    }

    /**
     * Exact, case-sensitive matches; any other name returns "". VolcanicCms and PSN have titles
     * but are not in masters, so they appear only when they come from data.
     */
    public String getSectionTitle(Context context, String category) {
        if (category.equals("VolcanicCms")) return context.getString(R.string.title_commons_section_volcanic_cms);
        if (category.equals("CivilProtection")) return context.getString(R.string.title_commons_section_civil_protection);
        if (category.equals("EvacuationOrder")) return context.getString(R.string.title_commons_section_evacuation_order);
        if (category.equals("Shelter")) return context.getString(R.string.title_commons_section_shelter);
        if (category.equals("GeneralInformation")) return context.getString(R.string.title_commons_section_general_information);
        if (category.equals("Event")) return context.getString(R.string.title_commons_section_event_);
        if (category.equals("FamiliariseRiver")) return context.getString(R.string.title_commons_section_familiarise_river);
        if (category.equals("WeatherEmergencyWarningsAndWarningsAndAdvisories")) return context.getString(R.string.title_commons_section_weather_emergency_warnings_and_warnings_and_advisories);
        if (category.equals("SedimentDisastersWarningFromJMA")) return context.getString(R.string.title_commons_section_sediment_disasters_warning_from_jma);
        if (category.equals("TornadoWarning")) return context.getString(R.string.title_commons_section_tornado_warning);
        if (category.equals("FloodForecastingFromJMA")) return context.getString(R.string.title_commons_section_flood_forecasting_from_jma);
        if (category.equals("SeismicIntensityInformation")) return context.getString(R.string.title_commons_section_seismic_intensity_information);
        if (category.equals("EarthquakeAndSeismicIntensityInformation")) return context.getString(R.string.title_commons_section_earthquake_and_seismic_intensity_information);
        if (category.equals("TsunamiForecast")) return context.getString(R.string.title_commons_section_tsunami_forecast);
        if (category.equals("VolcanicForecastsAndWarnings")) return context.getString(R.string.title_commons_section_volcanic_forecasts_and_warnings);
        if (category.equals("PSN")) return context.getString(R.string.title_commons_section_psn);

        return "";
    }

    // Calls the getter named after the category (Event's is getEventInformation); null if there is none
    @SuppressWarnings("unchecked")
    public List<Commons> getCommonsList(String category) {
        try {
            // The getter must be public, take no arguments and be named "get" plus the category
            // (plus "Information" for Event). Any exception, including one thrown inside the
            // getter, also yields null.
            Method method = getClass().getMethod("get" + category + (category.equals("Event") ? "Information" : ""));
            // Any public no-argument getter of this class whose name fits is called, for example
            // "Jmx" calls getJmx. A category with no such getter, such as VolcanicCms, raises
            // NoSuchMethodException and yields null.
            return (List<Commons>)method.invoke(this);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The category strings in these getters must match those in getSortedCategories and
     * getSectionTitle, since reflection and section lists link them by name alone.
     */
    public List<Commons> getCivilProtection() {
        return getCommonsList("CivilProtection", IndexType.COMMONS);
    }

    public List<Commons> getEvacuationOrder() {
        return getCommonsList("EvacuationOrder", IndexType.COMMONS);
    }

    public List<Commons> getShelter() {
        return getCommonsList("Shelter", IndexType.COMMONS);
    }

    public List<Commons> getGeneralInformation() {
        return getCommonsList("GeneralInformation", IndexType.COMMONS);
    }

    /**
     * The name differs from the category, which is why getCommonsList(String) appends
     * "Information" for Event.
     */
    public List<Commons> getEventInformation() {
        return getCommonsList("Event", IndexType.COMMONS);
    }

    public List<Commons> getFamiliariseRiver() {
        return getCommonsList("FamiliariseRiver", IndexType.COMMONS);
    }

    public List<Commons> getWeatherEmergencyWarningsAndWarningsAndAdvisories() {
        return getCommonsList("WeatherEmergencyWarningsAndWarningsAndAdvisories", IndexType.JMX);
    }

    public List<Commons> getSedimentDisastersWarningFromJMA() {
        return getCommonsList("SedimentDisastersWarningFromJMA", IndexType.JMX);
    }

    public List<Commons> getTornadoWarning() {
        return getCommonsList("TornadoWarning", IndexType.JMX);
    }

    public List<Commons> getFloodForecastingFromJMA() {
        return getCommonsList("FloodForecastingFromJMA", IndexType.JMX);
    }

    public List<Commons> getSeismicIntensityInformation() {
        return getCommonsList("SeismicIntensityInformation", IndexType.JMX);
    }

    public List<Commons> getEarthquakeAndSeismicIntensityInformation() {
        return getCommonsList("EarthquakeAndSeismicIntensityInformation", IndexType.JMX);
    }

    public List<Commons> getTsunamiForecast() {
        return getCommonsList("TsunamiForecast", IndexType.JMX);
    }

    public List<Commons> getVolcanicForecastsAndWarnings() {
        return getCommonsList("VolcanicForecastsAndWarnings", IndexType.JMX);
    }

    /**
     * Returns a new list, never null, holding the same item objects in source order; an unmatched
     * category gives an empty list.
     */
    private List<Commons> getCommonsList(String category, IndexType type) {
        List<Commons> list = (List<Commons>)commons;
        if (type == IndexType.JMX) {
            list = (List<Commons>)jmx;
        }

        List<Commons> result = new ArrayList<>();
        for (Commons commons : list) {
            if (commons.getCommons_category() != null && commons.getCommons_category().equals(category)) {
                result.add(commons);
            }
        }
        return result;
    }

    /**
     * The getter found by name decides the collection, not type, so a JMX category name found in
     * commons data is filled from jmx. Categories with no getter are skipped. EvacuationOrder with
     * two items then Shelter with one gives six strings: title and body for each item in turn.
     */
    public List<String> getSortedTranslateSources(IndexType type) {
        List<String> sources = new ArrayList<>();
        List<String> categories = getSortedCategories(type);
        for (String category : categories) {
            Log.e(AppUtil.getTag(), category);
            List<Commons> list = getCommonsList(category);
            if (list == null) {
                continue;
            }

            for (Commons commons : list) {
                sources.add(AppUtil.getSanitizedString(commons.getPn_title()));
                sources.add(AppUtil.getSanitizedString(commons.getPn_body()));
            }
        }
        return sources;
    }

    /**
     * Same as getSortedTranslateSources with COMMONS.
     */
    public List<String> getSortedLAlertTranslateSources() {
        return getSortedTranslateSources(IndexType.COMMONS);
    }

    /**
     * Same as getSortedTranslateSources with JMX.
     */
    public List<String> getSortedJmxTranslateSources() {
        return getSortedTranslateSources(IndexType.JMX);
    }
}
