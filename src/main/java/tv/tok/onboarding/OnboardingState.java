package tv.tok.onboarding;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import tv.tok.AppConfig;
import tv.tok.session.SessionManager;

/**
 * Class which holds the state of onboarding for current user.
 * <p>
 * Onboarding is the process of showing some informative messages to user in order to spread
 * some important hints about how to use the app and create a kind of interactive guide.
 * </p>
 */
public class OnboardingState {

    /**
     * Eager singleton. The mark*Done methods use the context stored by init, so init must be
     * called before them.
     */
    private static OnboardingState INSTANCE = new OnboardingState();

    private Context context;
    private boolean firstLaunch;
    private boolean soundPromptShown;
    private boolean soundActionDone;
    private boolean groupPhotoActionDone;
    private boolean groupPhotoPromptShown;
    private boolean visitProfileActionDone;
    private boolean visitPromptShown;
    private boolean onboardingActive;
    private boolean initialized = false;
    private long lastCheckTime = 0;

    /**
     * True once the sound and group photo steps are both done and the user is logged in. The
     * first-stage prompts below stay off while it is true.
     */
    private void updateDerivedState() {
        onboardingActive = soundActionDone
                && groupPhotoActionDone
                && SessionManager.isLoggedIn();

        // Only the action is stored, so the visit prompt counts as shown exactly when the visit
        // action is done.
        visitPromptShown = visitProfileActionDone;
    }

    public static OnboardingState getInstance() {
        return INSTANCE;
    }

    private OnboardingState() {

    }

    /**
     * Init onboarding state fetching data from stored preferences.
     * Has no effect if this method has already been called, unless a check time has been
     * recorded and ten minutes have passed since then.
     *
     * @param context the current app
     */
    public void init(Context context) {
        // The context is replaced on every call, even when nothing is reloaded.
        this.context = context;

        // if we've never initialized, or a check time was recorded and
        // ten minutes have passed since then, let's do it
        if (!initialized
                || (lastCheckTime > 0 && (SystemClock.elapsedRealtime() - lastCheckTime
                >= 600000L))) {

            // Reached on the first call, or when recordCheckTime ran at least 600000 ms (ten
            // minutes) of elapsedRealtime ago. A lastCheckTime of 0 means it was never recorded,
            // so there is no reload.
            SharedPreferences preferences = AppConfig.getUserPreferences(this.context);

            // Defaults to true when absent and is stored as false right away. A later reload
            // therefore reads false and stops suppressing the welcome.
            firstLaunch = preferences.getBoolean("toktv_onboarding.firstlaunch", true);
            soundActionDone = preferences.getBoolean("toktv_onboarding.action_sound", false);
            // Prompt flags are not persisted. A reload resets them to the stored action state,
            // discarding markSoundPromptShown and markGroupPhotoPromptShown.
            soundPromptShown = soundActionDone;

            groupPhotoActionDone = preferences
                    .getBoolean("toktv_onboarding.action_groupphoto", false);
            groupPhotoPromptShown = groupPhotoActionDone;
            visitProfileActionDone = preferences
                    .getBoolean("toktv_onboarding.action_visitprofile", false);

            // edit the shared preferences with the new first launch value
            if (firstLaunch) {
                SharedPreferences.Editor prefsEdit = preferences.edit();
                prefsEdit.putBoolean("toktv_onboarding.firstlaunch", false);
                prefsEdit.apply();
            }

            updateDerivedState();
            initialized = true;
        }
    }

    public void recordCheckTime() {
        lastCheckTime = SystemClock.elapsedRealtime();
    }

    /**
     * Tells whether the onboarding should be shown.
     *
     * @return true if current use should be shown the onboarding
     * @see OnboardingState#firstLaunch
     * @see OnboardingState#onboardingActive
     * @see OnboardingState#visitPromptShown
     */
    public boolean shouldShowWelcome() {
        // Never on first launch. Otherwise shown while the first stage is unfinished, or when
        // logged in without a profile visit.
        return (!onboardingActive
                || (SessionManager.isLoggedIn() && !visitPromptShown))
                && !firstLaunch;
    }

    /**
     * Tells whether onboarding should show a prompt for invite user to run a sound action.
     *
     * @return true if onboarding should show a prompt for invite user to run a sound action
     * @see OnboardingState#onboardingActive
     * @see OnboardingState#soundPromptShown
     */
    public boolean shouldShowSoundPrompt() {
        return !onboardingActive && !soundPromptShown;
    }

    /**
     * Tells whether the user should be highlighted the sound button at the beginning.
     *
     * @return true if the sound button should be highlighted
     * @see OnboardingState#onboardingActive
     * @see OnboardingState#soundActionDone
     */
    public boolean shouldShowSoundAction() {
        return !onboardingActive && !soundActionDone;
    }

    /**
     * Tells whether the user should be highlighted the group photo button after all the other
     * have already been done before.
     *
     * @return true if the group photo button should be highlighted
     * @see OnboardingState#onboardingActive
     * @see OnboardingState#soundActionDone
     * @see OnboardingState#groupPhotoActionDone
     */
    public boolean shouldShowGroupPhotoAction() {
        // The group photo step comes only after the sound step is done.
        return !onboardingActive && soundActionDone && !groupPhotoActionDone;
    }

    /**
     * Tells whether the user should be prompted about group photo after all the other
     * have already been done before.
     *
     * @return true if the user should be prompted about group photo
     * @see OnboardingState#onboardingActive
     * @see OnboardingState#soundActionDone
     * @see OnboardingState#groupPhotoActionDone
     * @see OnboardingState#groupPhotoPromptShown
     */
    public boolean shouldShowGroupPhotoPrompt() {
        return shouldShowGroupPhotoAction() && !groupPhotoPromptShown;
    }

    /**
     * Tells whether the user should be prompted about profile visit.
     *
     * @return true if the user should be prompted about profile visit, false otherwise.
     * @see OnboardingState#onboardingActive
     * @see OnboardingState#visitPromptShown
     */
    public boolean shouldShowVisitProfilePrompt() {
        // Second stage: only after sound and group photo are done, and only while logged in.
        return onboardingActive && !visitPromptShown && !visitProfileActionDone
                && SessionManager.isLoggedIn();
    }

    /**
     * Indicate that the sound welcome prompt has been shown.
     *
     * @see OnboardingState#soundPromptShown
     */
    public void markSoundPromptShown() {
        // In memory only; lost on the next reload.
        soundPromptShown = true;
    }

    /**
     * Indicate that the user has done the sound action.
     *
     * @see OnboardingState#soundActionDone
     */
    public void markSoundActionDone() {
        // Only the first call writes. apply queues the disk write asynchronously.
        if (!soundActionDone) {
            this.soundActionDone = true;

            SharedPreferences prefs = AppConfig.getUserPreferences(context);
            SharedPreferences.Editor prefsEdit = prefs.edit();
            prefsEdit.putBoolean("toktv_onboarding.action_sound", true);
            prefsEdit.apply();
            updateDerivedState();
        }
    }

    /**
     * Indicate that the user has done the group photo action.
     *
     * @see OnboardingState#groupPhotoActionDone
     */
    public void markGroupPhotoActionDone() {
        if (!groupPhotoActionDone) {
            this.groupPhotoActionDone = true;
            SharedPreferences prefs = AppConfig.getUserPreferences(context);
            SharedPreferences.Editor prefsEdit = prefs.edit();
            prefsEdit.putBoolean("toktv_onboarding.action_groupphoto", true);
            prefsEdit.apply();
            updateDerivedState();
        }
    }

    /**
     * Indicate that the user has done the visit profile action.
     *
     * @see OnboardingState#visitProfileActionDone
     */
    public void markVisitProfileActionDone() {
        if (!visitProfileActionDone) {
            this.visitProfileActionDone = true;
            SharedPreferences prefs = AppConfig.getUserPreferences(context);
            SharedPreferences.Editor prefsEdit = prefs.edit();
            prefsEdit.putBoolean("toktv_onboarding.action_visitprofile", true);
            prefsEdit.apply();
            updateDerivedState();
        }
    }

    /**
     * Indicate that the group photo prompt has been shown.
     *
     * @see OnboardingState#groupPhotoPromptShown
     */
    public void markGroupPhotoPromptShown() {
        this.groupPhotoPromptShown = true;
    }

}
