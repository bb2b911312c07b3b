/*
 * Holds the settings for a logo overlay on a player: its position name, whether it is enabled, its
 * image address and the player it belongs to.
 */
package am.mediastre.mediastreamplatformsdkandroid;

public class MediastreamLogo {
    public String position;
    public Boolean enabled;
    public String url;
    public String playerID;

    /**
     * Constants render through toString as hyphenated names, for example topRight becomes
     * "top-right" and controlBar becomes "control-bar".
     */
    public enum POSITION {
        controlBar {
            @Override
            public String toString() {
                return "control-bar";
            }
        },
        topRight {
            @Override
            public String toString() {
                return "top-right";
            }
        },
        topLeft {
            @Override
            public String toString() {
                return "top-left";
            }
        },
        bottomRight {
            @Override
            public String toString() {
                return "bottom-right";
            }
        },
        bottomLeft {
            @Override
            public String toString() {
                return "bottom-left";
            }
        };
    }

    public MediastreamLogo(String position, Boolean enabled, String url, String playerID)
    {
        this.position = position;
        this.enabled = enabled;
        this.url = url;
        this.playerID = playerID;
    }
}
