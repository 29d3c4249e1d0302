/*
 * Builds an IQ set stanza that sends a channel and match details to the groupphoto service,
 * addressed to the host TokTvEnvironment reports. All of the XML is produced in
 * getIQChildElementBuilder when Smack serializes the stanza. The datetime attribute and the game
 * date and time therefore reflect that moment and the device settings at that moment, not the time
 * of construction. A reply carrying a <query> in this namespace is parsed by
 * GroupPhotoResultProvider once that provider is registered.
 */
package tv.tok.xmpp.groupphoto;

import android.text.format.DateFormat;

import java.text.SimpleDateFormat;
import java.util.Locale;

import org.jivesoftware.smack.packet.IQ;

import tv.tok.AppConfig;
import tv.tok.TokTvEnvironment;
import tv.tok.util.ServerClock;
import tv.tok.util.StringUtils;
import tv.tok.model.MatchInfo;

/**
 <iq type="set">
    <query xmlns="toktv:protocol:groupphoto">
        <groupphoto channel="..." datetime="yyyy-MM-dd HH:mm" lang="...">
            <score>
                <team seq="0" name="..." logoURL="...">
                    <linescore goals="..." scorers="..." />
                </team>
                <team seq="1" name="..." logoURL="...">
                    <linescore goals="..." scorers="..." />
                </team>
            </score>
            <competition>...</competition>
            <matchday>...</matchday>
            <stadium>...</stadium>
            <gamedate>...</gamedate>
            <gametime>...</gametime>
        </groupphoto>
    </query>
 </iq>
 */
public class GroupPhotoRequest extends IQ {

    private String channel;
    private MatchInfo matchInfo;

    public GroupPhotoRequest(String channel, MatchInfo matchInfo) {
        super("query", "toktv:protocol:groupphoto");
        setType(Type.set);
        this.channel = channel;
        this.matchInfo = matchInfo;
    }

    @Override
    public String getTo() {
        // Resolved on every call instead of stored, so the destination follows whatever the
        // environment currently reports.
        TokTvEnvironment tokTvEnvironment = TokTvEnvironment.getInstance(AppConfig.appContext);
        return tokTvEnvironment.getJeevesHost();
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {

        // Closes the <query> start tag that IQ has already opened with its namespace; without it
        // the child would be written inside that start tag.
        xml.rightAngleBracket();
        xml.halfOpenElement("groupphoto");
        xml.optAttribute("channel", channel);
        // Locale.US keeps the pattern's digits Western whatever the device locale is, and the time
        // comes from ServerClock rather than the device clock.
        xml.optAttribute("datetime", new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(ServerClock.currentDate()));
        xml.optAttribute("lang", AppConfig.language);
        xml.rightAngleBracket();

        xml.openElement("score");

        // The away team is always seq 0 and the home team seq 1. With scores shown, the team
        // element is opened, given a self-closed <linescore>, then closed; otherwise it is a
        // single self-closed element. Without matchInfo both teams still appear, with empty name
        // and logoURL.
        xml.halfOpenElement("team");
        xml.attribute("seq", "0");
        if (matchInfo != null) {
            xml.attribute("name", StringUtils.nullToEmpty(matchInfo.awayName));
            xml.attribute("logoURL", StringUtils.nullToEmpty(matchInfo.awayLogoURL));
            if (matchInfo.showScores) {
                xml.rightAngleBracket();
                xml.halfOpenElement("linescore");
                xml.attribute("goals", String.valueOf(matchInfo.awayScore));
                xml.attribute("scorers", StringUtils.nullToEmpty(matchInfo.awayScorers));
                xml.closeEmptyElement();
                xml.closeElement("team");
            } else {
                xml.closeEmptyElement();
            }
        } else {
            xml.attribute("name", "");
            xml.attribute("logoURL", "");
            xml.closeEmptyElement();
        }

        xml.halfOpenElement("team");
        xml.attribute("seq", "1");
        if (matchInfo != null) {
            xml.attribute("name", StringUtils.nullToEmpty(matchInfo.homeName));
            xml.attribute("logoURL", StringUtils.nullToEmpty(matchInfo.homeLogoURL));
            if (matchInfo.showScores) {
                xml.rightAngleBracket();
                xml.halfOpenElement("linescore");
                xml.attribute("goals", String.valueOf(matchInfo.homeScore));
                xml.attribute("scorers", StringUtils.nullToEmpty(matchInfo.homeScorers));
                xml.closeEmptyElement();
                xml.closeElement("team");
            } else {
                xml.closeEmptyElement();
            }
        } else {
            xml.attribute("name", "");
            xml.attribute("logoURL", "");
            xml.closeEmptyElement();
        }

        xml.closeElement("score");

        if (matchInfo != null) {
            // optElement leaves out any of these that are null.
            xml.optElement("competition", matchInfo.competition);
            xml.optElement("matchday", matchInfo.matchday);

            xml.optElement("stadium", matchInfo.stadium);

            // This fills matchDateTime from datetime on the caller's own MatchInfo, so the change
            // outlives this call.
            if ((matchInfo.matchDateTime == null) && (matchInfo.datetime != null)) {
                matchInfo.matchDateTime = matchInfo.datetime;
            }
            if (matchInfo.matchDateTime != null) {
                // getTime gives epoch milliseconds, which is the time value DateFormat.format
                // takes.
                long dateSeconds = matchInfo.matchDateTime.getTime();

                // ~ 10 Sep
                String gameDate = DateFormat.format("d MMM", dateSeconds).toString();
                // ~ 21:55
                String gameTime;
                // Follows the device's 12/24-hour setting: the same moment is rendered with k:mm
                // in 24-hour mode, or as h:mm plus an AM/PM marker otherwise.
                if (DateFormat.is24HourFormat(AppConfig.appContext)) {
                    gameTime = DateFormat.format("k:mm", dateSeconds).toString();
                } else {
                    gameTime = DateFormat.format("h:mm a", dateSeconds).toString();
                }
                xml.element("gamedate", gameDate);
                xml.element("gametime", gameTime);
            }
        }



        xml.closeElement("groupphoto");


        return xml;
    }
}
