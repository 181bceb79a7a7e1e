/*
 * Contract for shared screen state: domain access, which panel is showing, and an executor for
 * background work.
 */
package com.pririvex.radex.ui;

import com.pririvex.radex.domain.DomainProvider;

import java.util.concurrent.ExecutorService;

public interface UIState extends DomainProvider {

    public enum Panel {MAP, LOCAL_DATA, REMOTE_DATA}

    Panel currentPanel();

    void currentPanel(Panel panel);

    ExecutorService executorService();
}
