package app.ui;

/**
 * A screen with a loading view it can show and hide.
 */
public interface LoadingViewHost {
    void showLoadingView();

    void hideLoadingView();
}
