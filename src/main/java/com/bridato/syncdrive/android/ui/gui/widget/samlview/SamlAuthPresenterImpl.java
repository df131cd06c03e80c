/*
 * Mediates between the interactor and SamlAuthView. It hands itself to the interactor as the
 * status listener, so web view events come back here and become view updates or are forwarded to
 * the view's listener. A page start shows the loading layout and a page finish hides it. An error
 * first hides the progress indicators and is then reported.
 */
package com.bridato.syncdrive.android.ui.gui.widget.samlview;

import com.torsavio.android.dsp.session.SessionManager;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.nab.utils.NabUtil;
import com.minonia.android.util.Log;

public class SamlAuthPresenterImpl
        implements SamlAuthPresenter, SamlWebViewStatusListener {

    SamlAuthInteractor interactor;
    SamlAuthView view;
    protected Log log;

    public SamlAuthPresenterImpl(SessionManager pSessionManager, SamlAuthView pView, Log pLog) {
        interactor = new SamlAuthInteractorImpl(pSessionManager);
        view = pView;
        log = pLog;
    }

    @Override
    public final void attachView(NabUtil pRequestHeaderBuilderUtil, ApiConfigManager pApiConfigManager) {
        interactor.attachView(view, this, pApiConfigManager);
    }

    @Override
    public final void detachView() {
        // The interactor is detached while the view is still set, because it reaches the WebView
        // through the view; both references are cleared afterwards.
        interactor.detachView(view);
        view = null;
        interactor = null;
    }

    @Override
    public final void onPageStarted() {
        log.verboseFormat("SamlAuthPeresenter", "onPageLoadStarted");
        view.showLoadingLayout();
    }

    @Override
    public final void onPageFinished() {
        log.verboseFormat("SamlAuthPeresenter", "onPageLoadFinished");
        view.hideLoadingLayout();
    }

    @Override
    public final void onSamlError(int pErrorCode) {
        log.verboseFormat("SamlAuthPeresenter", "onSamlError");
        view.hideProgress();
        view.onSamlError(pErrorCode);
    }

    @Override
    public final void onSamlResponse(String pResponse) {
        log.verboseFormat("SamlAuthPeresenter", "Saml Response is -->");
        log.verbose("SamlAuthPeresenter", pResponse);
        view.onSamlResponse(pResponse);
    }
}
