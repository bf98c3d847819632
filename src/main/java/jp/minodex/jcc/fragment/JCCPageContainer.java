package jp.minodex.jcc.fragment;

/**
 * One category tab of the JCC pager. It starts with a JCCListFragment and stacks the lists,
 * calendars and articles opened from it.
 */
public class JCCPageContainer extends JCCTabContainer<JCCListFragment> {

    public static JCCPageContainer newInstance() {
        return new JCCPageContainer();
    }

    public JCCPageContainer() {
        super(JCCListFragment.newInstance());
    }
}
