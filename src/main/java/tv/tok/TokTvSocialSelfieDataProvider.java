/*
 * Interface through which an implementer returns a MatchInfo when asked.
 */
package tv.tok;

import tv.tok.model.MatchInfo;

@SuppressWarnings("WeakerAccess")
public interface TokTvSocialSelfieDataProvider {

    MatchInfo getMatchInfo();

}
