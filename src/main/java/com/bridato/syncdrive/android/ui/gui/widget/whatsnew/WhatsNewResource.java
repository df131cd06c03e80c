/*
 * Builds the ordered list of "what's new" panels from an XML resource. It keeps only the panels
 * that pass a chain of checks against remote feature flags, stored upgrade preferences and the
 * device API level. loadPanels must be called before getPanelCount or getPanel, which only read
 * the list it fills. Panels keep the order of their paneldetails tags, and a panel is dropped at
 * the first check it fails, with a verbose log line naming the reason. Version windows compare the
 * stored previous app version with each panel's upgradeFrom and upgradeUntil bounds by major and
 * minor number.
 */
package com.bridato.syncdrive.android.ui.gui.widget.whatsnew;

import android.content.res.Resources;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Xml;

import com.bridato.syncdrive.android.model.Constants;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPoint;
import com.bridato.syncdrive.android.ui.R;
import com.minonia.android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class WhatsNewResource implements Constants {

    private Resources resources;

    /**
     * Filled only by loadPanels, which appends accepted panels to whatever an earlier call left
     * here.
     */
    private ArrayList<PanelDetails> panels = new ArrayList<>();
    
    private ApiConfigManager apiConfigManager;
    
    private PreferencesEndPoint preferencesEndPoint;

    private Log log;
    
    public WhatsNewResource(Resources resources, ApiConfigManager apiConfigManager, PreferencesEndPoint preferencesEndPoint, Log log) {
        this.resources = resources;
        this.apiConfigManager = apiConfigManager;
        this.preferencesEndPoint = preferencesEndPoint;
        this.log = log;
    }

    /**
     * Walks every event of the XML resource and handles each paneldetails start tag, whose name is
     * matched ignoring case. It reads the tag's attributes through the styleable into a
     * PanelDetails, then runs the filters below in order. A parse or I/O error is rethrown as an
     * unchecked RuntimeException after the finally block closes the parser, and panels added
     * before the error stay in the list.
     */
    public final void loadPanels() {
        XmlResourceParser xmlResourceParser = resources.getXml(R.xml.e);
        try {
            for (int eventType = xmlResourceParser.getEventType(); XmlPullParser.END_DOCUMENT != eventType; eventType = xmlResourceParser.next()) {
                if (XmlPullParser.START_TAG == eventType && "paneldetails".equalsIgnoreCase(xmlResourceParser.getName())) {
                    AttributeSet attrs = Xml.asAttributeSet(xmlResourceParser);
                    TypedArray a = resources.obtainAttributes(attrs, R.styleable.cn);

                    String title = a.getString(R.styleable.cn_ct);
                    String description = a.getString(R.styleable.cn_cu);
                    String resourcePath = a.getString(R.styleable.cn_co);
                    String mediaType = a.getString(R.styleable.cn_cq);
                    String panelType = a.getString(R.styleable.cn_cr);
                    String linkUrl = a.getString(R.styleable.cn_cv);
                    String featureFlag = a.getString(R.styleable.cn_cy);
                    String panelName = a.getString(R.styleable.cn_cp);
                    // A missing minimum SDK attribute reads as 0, which the API-level filter below
                    // treats as no limit.
                    int minSDKLevel = a.getInt(R.styleable.cn_cs, 0);
                    String upgradeFrom = a.getString(R.styleable.cn_cw);
                    String upgradeUntil = a.getString(R.styleable.cn_cx);

                    PanelDetails panelDetails = new PanelDetails(title, description,
                            resourcePath, mediaType, panelType, linkUrl, featureFlag, panelName, minSDKLevel, upgradeFrom, upgradeUntil);

                    // Title, resource and media type are mandatory; a null in any of them
                    // drops the panel.
                    boolean panelHasRequiredAttributes = (null != panelDetails.getTitle() && null != panelDetails.getResourcePath() && null != panelDetails.getMediaType());

                    String panelMediaType = panelDetails.getMediaType();
                    // Despite its name this checks the media type: only video or image, in any
                    // letter case, is accepted.
                    boolean isPanelTypeValid = (null != panelMediaType && ("video".equalsIgnoreCase(panelMediaType) || "image".equalsIgnoreCase(panelMediaType)));
                    
                    if (!panelHasRequiredAttributes || !isPanelTypeValid) {
                        
                        log.verboseFormat("WhatsNewResource", "One or more required attributes in PanelDetails not present, not adding panelDetails to list");
                        
                    } else if (null != panelDetails.getFeatureFlag() && !apiConfigManager.isFeatureFlagOn(panelDetails.getFeatureFlag())) {
                        
                        log.verboseFormat("WhatsNewResource", "Feature flag present in PanelDetails, but not enabled, not adding panelDetails to list");
                        
                    } else if (panelDetails.getPanelType() != null && !"all".equalsIgnoreCase(panelDetails.getPanelType()) && !"new".equalsIgnoreCase(panelDetails.getPanelType()) && !"upgrade".equalsIgnoreCase(panelDetails.getPanelType())) {
                        
                        log.verboseFormat("WhatsNewResource", "Unexpected paneltype value present in PanelDetails, not adding panelDetails to list");
                       
                    } else if ("new".equalsIgnoreCase(panelDetails.getPanelType()) && !"".equalsIgnoreCase(preferencesEndPoint.getString("app_upgraded_from_name"))) {

                        log.verboseFormat("WhatsNewResource", "Found panel for new user only, but client has been upgraded, not adding panelDetails to list");

                    } else if ("new".equalsIgnoreCase(panelDetails.getPanelType()) && preferencesEndPoint.getBoolean("app_upgraded_from_same_level")) {

                        log.verboseFormat("WhatsNewResource", "Found panel for new user only, but client has been upgraded from from same level ex: 16.2 to 16.3, not adding panelDetails to list");

                    } else if ("upgrade".equalsIgnoreCase(panelDetails.getPanelType()) && preferencesEndPoint.getBoolean("new_user_flag")) {
                    	
                    	log.verboseFormat("WhatsNewResource", "Found panel for upgraded existing users only, but if new user not adding panelDetails to list");

                    } else if (panelDetails.getMinApiLevel() > 0 && Build.VERSION.SDK_INT < panelDetails.getMinApiLevel()) {

                        log.verboseFormat("WhatsNewResource", "Found panel that requires a higher API level (%d) than current one (%d), not adding panelDetails to list", panelDetails.getMinApiLevel(), Build.VERSION.SDK_INT);
                        
                    } else if (null != panelDetails.getPanelName() && hasPanelNamed(panelDetails.getPanelName())) {

                        log.verboseFormat("WhatsNewResource", "Found panel with the same panelName as an existing Panel. not adding panelDetails to list");

                    } else {
                    	String upgradeFrom1 = panelDetails.getUpgradeFrom();
                    	log.verboseFormat("WhatsNewResource", "upgradeFrom="+upgradeFrom1);
                    	
                    	// Both version bounds are optional, but a present bound that
                    	// checkUpgradeVersion rejects drops the panel. A panel is therefore kept
                    	// only when the stored old version lies within upgradeFrom and
                    	// upgradeUntil, both inclusive.
                    	if(null != upgradeFrom1 && !checkUpgradeVersion(upgradeFrom1, false)){
                    		log.verboseFormat("WhatsNewResource", "upgradeFrom false");
                    	}else{
                    		String upgradeUntil1 = panelDetails.getUpgradeUntil();
                    		log.verboseFormat("WhatsNewResource", "upgradeUntil="+upgradeUntil1);
                    		if(null != upgradeUntil1 && !checkUpgradeVersion(upgradeUntil1, true)){
                    			log.verboseFormat("WhatsNewResource", "upgradeUntil false");
                    		}else{
                    			panels.add(panelDetails);
                    		}
                    	}
                    }

                    a.recycle();
                }
            }
        } catch (IOException e) {
            throw new RuntimeException("failed to load whats new panel list", e);
        } catch (XmlPullParserException e) {
            throw new RuntimeException("failed to load whats new panel list", e);
        } finally {
            xmlResourceParser.close();
        }
    }

    /**
     * Returns whether a panel with the given name (ignoring case) was already added.
     */
    private boolean hasPanelNamed(String panelName) {
        // Linear scan over the accepted panels; a stored null name never matches because
        // equalsIgnoreCase returns false for null.
        Iterator<PanelDetails> iterator = panels.iterator();
        while (iterator.hasNext()) {
            if (panelName.equalsIgnoreCase(iterator.next().getPanelName())) {
                return true;
            }
        }
        return false;
    }

    public final int getPanelCount() {
        return panels.size();
    }

    public final PanelDetails getPanel(int index) {
        // The index follows load order; an index outside 0 to getPanelCount() - 1 throws
        // IndexOutOfBoundsException from ArrayList.
        return panels.get(index);
    }
    
    /**
     * Compares the stored upgraded-from version with a panel bound, using only the first two
     * dot-separated numbers. With isUntil false it returns true when the old version is at least
     * the bound; with isUntil true, when the bound is at least the old version. Example: old 16.3
     * with bound 16.2 gives true for from (same major, 3 >= 2) and false for until. Old 15.9 with
     * bound 16.2 gives false for from and true for until (16 > 15). An empty stored name, fewer
     * than two parts or a non-numeric part yields false.
     */
    private boolean checkUpgradeVersion(String upgradeXmlVersion,
    		boolean isUntil) {
    	if(null == upgradeXmlVersion)
    		return false;
    	log.verboseFormat("WhatsNewResource", "checkUpgradeFrom versions :"+upgradeXmlVersion);
    	String oldVersion = preferencesEndPoint.getString("app_upgraded_from_name");
    	log.verboseFormat("WhatsNewResource", "upgrade from :"+oldVersion);
    	String oldVersionTemp = "unknown".equalsIgnoreCase(oldVersion) ? "14.3" : oldVersion; //If unknown, compare against 14.3 as the old version
    	String[] oldVersions = oldVersionTemp.split("\\.");
    	String[] versions = upgradeXmlVersion.split("\\.");
    	// Tests the raw stored name, not the substituted one, so an unknown name still passes
    	// while an empty one fails.
    	if (2 <= oldVersions.length && 2 <= versions.length
    			&& !"".equalsIgnoreCase(oldVersion) ) {
    		try {
    			int major1 = Integer.parseInt(oldVersions[0]);
    			int major2 = Integer.parseInt(oldVersions[1]);
    			int minor1 = Integer.parseInt(versions[0]);
    			int minor2 = Integer.parseInt(versions[1]);
    			if(major1 == minor1){
    				if (isUntil) {
    					if (minor2 >= major2) {
    						return true;
    					}
    				} else {
    					if (major2 >= minor2) {
    						return true;
    					}
    				}
    			}
    			if (isUntil) {
    				if (minor1 > major1) {
    					return true;
    				}
    			} else {
    				if (major1 > minor1) {
    					return true;
    				}
    			}
    		 } catch (NumberFormatException e) {
    			 log.verboseFormat("WhatsNewResource", "checkUpgradeFrom :"+e);
    		 }
    	}
    	return false;
    }
}
