package com.lanbelor.releaseinfo;

import java.awt.GridLayout;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * Shows the release information of an AppReleaseInfo class, as text or in a window.
 */
public class JReleaseInfoViewer {

    private final ReleaseInfo info;

    /**
     * @param releaseInfoClass the AppReleaseInfo class; it is instantiated by its public no-argument constructor.
     */
    public JReleaseInfoViewer(Class<? extends ReleaseInfo> releaseInfoClass) throws Exception {
        this.info = releaseInfoClass.getDeclaredConstructor().newInstance();
    }

    /**
     * The ten values, labelled, in display order.
     */
    private Map<String, Object> values() {
        Map<String, Object> values = new LinkedHashMap<>();
        values.put("Project", info.getProject());
        values.put("Version", info.getVersion());
        values.put("Build number", info.getBuildNumber());
        values.put("Build date", info.getBuildDate());
        values.put("Build time stamp", info.getBuildTimeStamp());
        values.put("Build host", info.getBuildHost());
        values.put("Company", info.getCompany());
        values.put("Copyright", info.getCopyright());
        values.put("Mail", info.getMail());
        values.put("Home", info.getHome());
        return values;
    }

    /**
     * Prints each value on a labelled line to standard output.
     */
    public void showText() {
        for (Map.Entry<String, Object> value : values().entrySet()) {
            System.out.println(value.getKey() + ": " + value.getValue());
        }
    }

    /**
     * Opens a window titled with the project and version that shows the values; closing it ends the program.
     */
    public void showInfo() {
        SwingUtilities.invokeLater(() -> {
            JFrame frame = new JFrame(info.getProject() + " " + info.getVersion());
            JPanel panel = new JPanel(new GridLayout(0, 2, 12, 4));
            panel.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
            for (Map.Entry<String, Object> value : values().entrySet()) {
                panel.add(new JLabel(value.getKey() + ":"));
                panel.add(new JLabel(String.valueOf(value.getValue())));
            }
            frame.setContentPane(panel);
            frame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
            frame.pack();
            frame.setLocationRelativeTo(null);
            frame.setVisible(true);
        });
    }
}
