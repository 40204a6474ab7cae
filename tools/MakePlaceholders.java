/*
 * Draws placeholder PNG images from the ART table, one row per image: file name, size, shape code,
 * hex fill colour and, optionally, a word and its hex colour. main handles the rows in table
 * order. For each it fills the shape on a transparent ARGB canvas with antialiasing off, centres
 * the word when the row has one, and writes the image to src/main/res/drawable relative to the
 * working directory.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import javax.imageio.ImageIO;

/**
 * Writes the placeholder PNGs of src/main/res/drawable: one filled shape in one colour each, and
 * one short word on the buttons that show only their image. No art exists for this app.
 * Run from the project root: java tools/MakePlaceholders.java
 */
public class MakePlaceholders {
	// name, width, height, shape (R rectangle, RR rounded rectangle, C circle), fill, word, word colour
	static final String[][] ART = {
		{ "tab_city", "48", "48", "RR", "1E88E5", "City", "FFFFFF" },
		{ "tab_ward", "48", "48", "RR", "43A047", "Ward", "FFFFFF" },
		{ "tab_mygroup", "48", "48", "RR", "FB8C00", "Group", "FFFFFF" },
		{ "tab_menu", "48", "48", "RR", "8E24AA", "Menu", "FFFFFF" },
		{ "btn_autoplay_on_enable", "96", "48", "RR", "2E7D32", "On", "FFFFFF" },
		{ "btn_autoplay_on_disable", "96", "48", "RR", "C8C8C8", "On", "212121" },
		{ "btn_autoplay_off_enable", "96", "48", "RR", "C62828", "Off", "FFFFFF" },
		{ "btn_autoplay_off_disable", "96", "48", "RR", "A0A0A0", "Off", "212121" },
		{ "btn_reservation_morning", "96", "48", "RR", "FFF59D", "AM", "212121" },
		{ "btn_reservation_morning_active", "96", "48", "RR", "F9A825", "AM", "212121" },
		{ "btn_reservation_afternoon", "96", "48", "RR", "FFCC80", "PM", "212121" },
		{ "btn_reservation_afternoon_active", "96", "48", "RR", "E65100", "PM", "FFFFFF" },
		{ "btn_reservation_night", "96", "48", "RR", "9FA8DA", "Night", "212121" },
		{ "btn_reservation_night_active", "96", "48", "RR", "1A237E", "Night", "FFFFFF" },
		{ "voice_play", "64", "64", "C", "2E7D32", "Play", "FFFFFF" },
		{ "voice_stop", "64", "64", "C", "C62828", "Stop", "FFFFFF" },
		{ "voicemessage_button_rec", "96", "96", "C", "D32F2F", "Rec", "FFFFFF" },
		{ "voicemessage_button_rec_stop", "96", "96", "C", "424242", "Stop", "FFFFFF" },
		{ "voicemessage_button_se_enable", "64", "64", "RR", "1565C0", "SE", "FFFFFF" },
		{ "voicemessage_button_se_disable", "64", "64", "RR", "BDBDBD", "SE", "616161" },
		{ "icon", "48", "48", "RR", "1E88E5" },
		{ "icon_new_bbs", "40", "40", "C", "43A047" },
		{ "icon_new_enquete", "40", "40", "C", "8E24AA" },
		{ "icon_new_schedule", "40", "40", "C", "FB8C00" },
		{ "icon_new_textmail", "40", "40", "C", "1E88E5" },
		{ "icon_new_voicemail", "40", "40", "C", "E53935" },
		{ "group_empty_thumbnail", "64", "64", "R", "CFD8DC" },
		{ "ic_spinner", "48", "48", "R", "90A4AE" },
		{ "navigation_next_item", "32", "32", "C", "9E9E9E" },
		{ "voicemessage_icon_sound_2x", "48", "48", "C", "00897B" },
		{ "loading_spinner_1", "24", "24", "C", "616161" },
		{ "loading_spinner_2", "24", "24", "C", "BDBDBD" },
	};

	public static void main(String[] args) throws Exception {
		for (String[] a : ART) {
			// A malformed number throws and ends the run, so files from earlier rows stay written
			// and later ones are skipped.
			int w = Integer.parseInt(a[1]), h = Integer.parseInt(a[2]);
			// A new ARGB image starts fully transparent, so the corners outside a circle or
			// rounded rectangle stay clear.
			BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = img.createGraphics();
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
			g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
			// Color(int) reads the hex value as opaque RGB, so the fill always has full alpha.
			g.setColor(new Color(Integer.parseInt(a[4], 16)));
			switch (a[3]) {
			case "R": g.fillRect(0, 0, w, h); break;
			// The corner arc is half the shorter side, for example 24 on a 96 by 48 button.
			case "RR": g.fillRoundRect(0, 0, w, h, Math.min(w, h) / 2, Math.min(w, h) / 2); break;
			// Every code other than R and RR lands here, including C; a non-square size would give
			// an ellipse.
			default: g.fillOval(0, 0, w, h);
			}
			if (a.length > 5) {
				// the largest size up to 40% of the height whose word fits in 80% of the width
				FontMetrics m;
				// For a height of 48 this starts at 19, and the word must fit within 76 pixels on
				// a 96-wide button.
				int size = h * 2 / 5;
				do {
					// The post-decrement builds the font at the current size before lowering it,
					// so the smallest font tried is 7.
					g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, size--));
					m = g.getFontMetrics();
				} while (m.stringWidth(a[5]) > w * 4 / 5 && size > 6);
				g.setColor(new Color(Integer.parseInt(a[6], 16)));
				// The baseline sits one ascent below the top of the vertically centred text box.
				g.drawString(a[5], (w - m.stringWidth(a[5])) / 2, (h - m.getAscent() - m.getDescent()) / 2 + m.getAscent());
			}
			g.dispose();
			ImageIO.write(img, "png", new File("src/main/res/drawable/" + a[0] + ".png"));
		}
	}
}
