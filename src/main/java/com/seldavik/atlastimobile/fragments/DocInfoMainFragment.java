/*
 * Hosts a three-page ViewPager for one document: details, quotations and codes. The inner adapter
 * keeps the page fragments in a fixed array by slot, and the public notify and update methods
 * forward changes to the matching page only when that page exists and is added. A page-change
 * listener fades the current page out and the neighbour in while the user drags. The document and
 * listener come from newInstance and are restored from the saved bundle and the hosting activity
 * after recreation; a requested tab is either applied at once or kept until the view is built.
 */
package com.seldavik.atlastimobile.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.seldavik.atlastimobile.R;
import com.seldavik.atlastimobile.listener.AtlasListener;
import com.seldavik.atlastimobile.model.Commentable;
import com.seldavik.atlastimobile.model.Doc;
import com.seldavik.atlastimobile.model.Quotation;
import com.seldavik.atlastimobile.util.Util;

import java.util.ArrayList;

public class DocInfoMainFragment extends Fragment {

    public static final String FRAGMENT_TAG = "doc_info_main";

	Doc d;

    /**
     * -1 means no tab is waiting to be selected.
     */
    int preselectedTab = -1;

    ViewPager pager;

    AtlasListener listener;

    String[] fragmentTags = new String[3];

    /**
     * When false, notifyVisibleQuotationsChanged is ignored; toggleDynamicQList flips it.
     */
    public boolean isDynamicQList = false;

    public static DocInfoMainFragment newInstance(Doc d, int selectedTab, AtlasListener listener) {
    	DocInfoMainFragment f = new DocInfoMainFragment();

        f.d = d;
        f.listener = listener;
        f.preselectedTab = selectedTab;
        
    	return f;
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Restore the document and the listener
        if(savedInstanceState != null) {
            d = (Doc) savedInstanceState.getParcelable("atlas_document");
            if(getActivity() instanceof AtlasListener) {
                listener = (AtlasListener) getActivity();
            } else {
                Log.d("atlas.ti", "Couldn't restore listener, close activity. DocInfoMainFragment");
                getActivity().finish();
            }
        }

	}

    @Override
    public void onSaveInstanceState(Bundle outState) {

        outState.putParcelable("atlas_document", d);
        super.onSaveInstanceState(outState);

    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View v = inflater.inflate(R.layout.fragment_doc_info_main, container, false);

        pager = (ViewPager) v.findViewById(R.id.pager);
        // The child fragment manager nests the pages in this fragment, so they are restored with
        // it.
        pager.setAdapter(new DocInfoPagerAdapter(getChildFragmentManager(), this.getActivity()));
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            // The two pages being faded are cached for the length of one drag and cleared once
            // dragging stops.
            Fragment fFrom;
            Fragment fTo;

            // Tracks the last value from onPageScrollStateChanged, so onPageScrolled can tell a
            // user drag from settling.
            int state = ViewPager.SCROLL_STATE_IDLE;

            @Override
            public void onPageSelected(int pos) {
                try {

                    // Restores full opacity on the newly selected page in case a drag left it
                    // partly faded.
                    Fragment f = ((DocInfoPagerAdapter) pager.getAdapter()).getFragment(pager.getCurrentItem());

                    if (f != null) {
                        f.getView().setAlpha(1.0f);
                        setTitleStripColor(f);
                    }

                } catch(Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                try {


                    // Stop here when no current drag is happening
                    if(state != ViewPager.SCROLL_STATE_DRAGGING) {
                        Fragment f = ((DocInfoPagerAdapter) pager.getAdapter()).getFragment(pager.getCurrentItem());
                        if (f != null) {
                            f.getView().setAlpha(1.0f);
                            setTitleStripColor(f);
                        }
                        fFrom = null;
                        fTo = null;
                        return;
                    }

                    // Towards the next page: 10, towards the previous page: 11
                    int direction = position == pager.getCurrentItem() ? 10 : 11;

                    // On the last page there is no next page to fade in.
                    if(direction == 10 && pager.getCurrentItem() == ((DocInfoPagerAdapter) pager.getAdapter()).getCount() - 1) {
                        return;
                    }

                    if (fFrom == null)
                        fFrom = ((DocInfoPagerAdapter) pager.getAdapter()).getFragment(pager.getCurrentItem());
                    if (direction == 10) {
                        if (((DocInfoPagerAdapter) pager.getAdapter()).getCount() > pager.getCurrentItem() + 1 && fTo == null)
                            fTo = ((DocInfoPagerAdapter) pager.getAdapter()).getFragment(pager.getCurrentItem() + 1);
                    } else {
                        if (pager.getCurrentItem() > 0 && fTo == null)
                            fTo = ((DocInfoPagerAdapter) pager.getAdapter()).getFragment(pager.getCurrentItem() - 1);
                    }

                    // A neighbour not yet instantiated is null in the adapter array, so no fade is
                    // applied.
                    if (fFrom == null || fTo == null)
                        return;

                    if (direction == 10) {
                        // positionOffset is how far the next page has come in: at 0.3, the current
                        // page is at 0.7 alpha and the next at 0.3.
                        fFrom.getView().setAlpha(1.0f - positionOffset);
                        fTo.getView().setAlpha(positionOffset);

                        Util.interpolateColor(getTitleStripColorForFragment(fFrom), getTitleStripColorForFragment(fTo), positionOffset);
                    } else {
                        // Here the offset is measured from the previous page, so at 0.3 the
                        // previous page is 70% in view: current 0.3, previous 0.7.
                        fFrom.getView().setAlpha(positionOffset);
                        fTo.getView().setAlpha(1.0f - positionOffset);

                        Util.interpolateColor(getTitleStripColorForFragment(fFrom), getTitleStripColorForFragment(fTo), 1 - positionOffset);
                    }
                } catch(Exception e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onPageScrollStateChanged(int state) {
                this.state = state;
            }
        });

        // Applied only while the pager is still on page 0, then cleared so a rebuilt view does not
        // jump back to it.
        if(preselectedTab > -1 && pager != null) {
            if(pager.getCurrentItem() == 0) {
                scrollToTab(preselectedTab);
                preselectedTab = -1;
            }
        }
        return v;
	}

    private void setTitleStripColor(Fragment f) {

        int color = getResources().getColor(R.color.atlas_title_strip_color_info);

        if(f instanceof DocInfoDetailsFragment) {
            color = getResources().getColor(R.color.atlas_title_strip_color_info);
        } else if (f instanceof DocInfoQuotationsList) {
            color = getResources().getColor(R.color.atlas_object_type_color_quotations);
        } else if (f instanceof CodesListFragment) {
            color = getResources().getColor(R.color.atlas_object_type_color_codes);
        }
    }

    /**
     * Maps a page to its colour by type; any other fragment gets the info colour.
     */
    private int getTitleStripColorForFragment(Fragment f) {
        int color = getResources().getColor(R.color.atlas_title_strip_color_info);

        if(f instanceof DocInfoDetailsFragment) {
            color = getResources().getColor(R.color.atlas_title_strip_color_info);
        } else if (f instanceof DocInfoQuotationsList) {
            color = getResources().getColor(R.color.atlas_object_type_color_quotations);
        } else if (f instanceof CodesListFragment) {
            color = getResources().getColor(R.color.atlas_object_type_color_codes);
        }

        return color;
    }

    /**
     * Back is handled only by the details page, which closes any open editor; false lets the
     * caller run the default back behaviour.
     */
    public boolean backPressed() {

        DocInfoDetailsFragment f2
                = (DocInfoDetailsFragment) ((DocInfoPagerAdapter) pager.getAdapter()).getFragment(0);

        if(f2 == null || !f2.isAdded()) return false;

        return f2.notifyBackPressed();
    }

    /**
     * c must be a Doc, or the cast throws ClassCastException.
     */
    public void setComment(Commentable c) {

        this.d = (Doc) c;
        DocInfoDetailsFragment f2
                = (DocInfoDetailsFragment) ((DocInfoPagerAdapter) pager.getAdapter()).getFragment(0);

        if(f2 == null || !f2.isAdded()) return;

        f2.updateComment(d.getComment());
    }

    public void setName(Doc d) {
        // The stored document is what getItem passes to pages created later.
        this.d = d;
        DocInfoDetailsFragment f
                = (DocInfoDetailsFragment) ((DocInfoPagerAdapter) pager.getAdapter()).getFragment(0);

        if(f == null || !f.isAdded()) return;

        f.updateName(d.getName());
    }

    public void updateLocation(Doc d) {
        this.d = d;
        DocInfoDetailsFragment f
                = (DocInfoDetailsFragment) ((DocInfoPagerAdapter) pager.getAdapter()).getFragment(0);

        if(f == null || !f.isAdded()) return;

        f.updateLocation(d);
    }

    public void notifyQuotationDeleted(Doc d) {
        this.d = d;
        DocInfoQuotationsList f
                = (DocInfoQuotationsList) ((DocInfoPagerAdapter) pager.getAdapter()).getFragment(1);

        if(f == null || !f.isAdded()) return;

        f.updateData(d);
    }

    public void notifyQuotationAdded(Doc d) {
        this.d = d;
        DocInfoQuotationsList f
                = (DocInfoQuotationsList) ((DocInfoPagerAdapter) pager.getAdapter()).getFragment(1);

        if(f == null || !f.isAdded()) return;

        f.updateData(d);
    }

    /**
     * A quotation change affects both the quotation list and the codes page, so both are
     * refreshed; each one is skipped on its own when missing.
     */
    public void notifyQuotationChanged(Doc d) {
        this.d = d;
        DocInfoQuotationsList f
                = (DocInfoQuotationsList) ((DocInfoPagerAdapter) pager.getAdapter()).getFragment(1);

        if(f != null && f.isAdded()) {
            f.updateData(d);
        }

        CodesListFragment clf
                = (CodesListFragment) ((DocInfoPagerAdapter) pager.getAdapter()).getFragment(2);

        if(clf == null || !clf.isAdded()) return;

        clf.notifyDataChanged();

    }

    public void notifyCodeChanged() {
        CodesListFragment clf
                = (CodesListFragment) ((DocInfoPagerAdapter) pager.getAdapter()).getFragment(2);

        if(clf == null || !clf.isAdded()) return;

        clf.notifyDataChanged();
    }

    public void notifyQuotationDataSetChanged() {

        // pager is null until onCreateView runs.
        if(pager == null) return;

        DocInfoQuotationsList f = (DocInfoQuotationsList) ((DocInfoPagerAdapter) pager.getAdapter())
                .getFragment(1);
        if(f == null || !f.isAdded()) return;

        f.notifyDataSetChanged();
    }

    public void notifyVisibleQuotationsChanged(ArrayList<Quotation> visibleQs) {

        // Ignored unless the dynamic list is on and this fragment is attached.
        if(!isAdded() || !isDynamicQList) return;

        DocInfoQuotationsList f = (DocInfoQuotationsList)
                ((DocInfoPagerAdapter) pager.getAdapter()).getFragment(1);
        if(f != null) {
            f.swapData(visibleQs);
        }
    }

    public void toggleDynamicQList() {
        // Flipped even when detached; the list is reloaded from the document only when attached.
        isDynamicQList = !isDynamicQList;
        if(!isAdded()) return;

        DocInfoQuotationsList f = (DocInfoQuotationsList)
                ((DocInfoPagerAdapter) pager.getAdapter()).getFragment(1);
        if(f != null) {
            f.updateData(d);
        }
    }

    /**
     * Before the view exists the tab is stored, and onCreateView applies it.
     */
    public void gotoTab(int tab) {
        if(isAdded() && pager != null) {
            pager.setCurrentItem(tab, true);
        } else {
            preselectedTab = tab;
        }
    }

    public int getCurrentSelectedTabPos() {
        // -2 means no pager yet, distinct from the -1 used for no preselected tab.
        if(pager == null) return -2;
        else return pager.getCurrentItem();
    }

    private void scrollToTab(int pos) {
        if(pager != null) {
            pager.setCurrentItem(pos);
        }
    }

    /**
     * Slot 0 always holds details, 1 quotations and 2 codes; the array length fixes the page count
     * at 3.
     */
    public class DocInfoPagerAdapter extends FragmentPagerAdapter {

        /**
         * Titles are indexed by page position in the same order as the slots.
         */
        String[] titles = new String[] {
                getString(R.string.pager_title_info),
                getString(R.string.pager_title_quotations),
                getString(R.string.pager_title_codes)
        };

        FragmentManager fm;

        Fragment[] myFragments = new Fragment[3];

        Context context;

        public DocInfoPagerAdapter(FragmentManager fm, Context c) {
            super(fm);
            context = c;
            this.fm = fm;
        }

        @Override
        public int getCount() {
            return myFragments.length;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            // After recreation the fragment manager can return an existing page without calling
            // getItem, so each returned page is recorded by type to keep the array pointing at the
            // attached instance.
            Object o = super.instantiateItem(container, position);
            if(o instanceof DocInfoDetailsFragment) {
                myFragments[0] = (DocInfoDetailsFragment) o;
            } else if(o instanceof DocInfoQuotationsList){
                myFragments[1] = (DocInfoQuotationsList) o;
            } else if(o instanceof CodesListFragment) {
                myFragments[2] = (CodesListFragment) o;
            }

            return o;
        }

        @Override
        public Fragment getItem(int position) {

            Fragment f = null;

            switch(position) {
                case 0:
                    // A page is created only when its slot is empty, so a page already recorded is
                    // reused.
                    if(myFragments[0] == null) {
                        myFragments[0] = DocInfoDetailsFragment.newInstance(d, listener);
                    }
                    f = myFragments[0];
                break;
                case 1:
                    if(myFragments[1] == null) {
                        myFragments[1] = DocInfoQuotationsList.newInstance(d, listener);
                    }
                    f = myFragments[1];
                break;
                case 2:
                    if(myFragments[2] == null) {
                        myFragments[2] = CodesListFragment.newDocInstance(getActivity(), listener, d);
                    }
                    f = myFragments[2];
                break;
            }

            return f;
        }

        @Override
        public CharSequence getPageTitle(int pos) {
            return titles[pos];
        }

        /**
         * Returns null for a page not yet created, which is why every caller checks for null.
         */
        public Fragment getFragment(int pos) {
            return myFragments[pos];
        }

    }

}
