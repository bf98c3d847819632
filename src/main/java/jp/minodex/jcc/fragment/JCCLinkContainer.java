package jp.minodex.jcc.fragment;

/**
 * The link tab of the JCC pager. It starts with a JCCLinkFragment and stacks the browsers
 * opened from it.
 */
public class JCCLinkContainer extends JCCTabContainer<JCCLinkFragment> {

    public static JCCLinkContainer newInstance() {
        return new JCCLinkContainer();
    }

    public JCCLinkContainer() {
        super(JCCLinkFragment.newInstance());
    }
}
