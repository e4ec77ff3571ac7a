/* Stand-in for the maker's release-info library (not available here): shows a part's release values as text or in a window. */
package com.lanbelor.releaseinfo;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.text.SimpleDateFormat;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * Creates the given ReleaseInfo class and shows the values of its getters.
 */
public class JReleaseInfoViewer
{
    private final ReleaseInfo info;

    public JReleaseInfoViewer(Class<?> releaseInfoClass) throws ReflectiveOperationException
    {
        info = (ReleaseInfo) releaseInfoClass.getDeclaredConstructor().newInstance();
    }

    /**
     * @return label and value of every release value, in display order
     */
    private String[][] rows()
    {
        String buildDate = info.getBuildDate() == null ? null
            : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z").format(info.getBuildDate());
        return new String[][] {
            { "Project", info.getProject() },
            { "Version", info.getVersion() },
            { "Build number", info.getBuildNumber() },
            { "Build date", buildDate },
            { "Build time stamp", info.getBuildTimeStamp() },
            { "Build host", info.getBuildHost() },
            { "Company", info.getCompany() },
            { "Copyright", info.getCopyright() },
            { "Mail", info.getMail() },
            { "Home", info.getHome() } };
    }

    /**
     * Prints every release value on its own labelled line to System.out.
     */
    public void showText()
    {
        for (String[] row : rows())
        {
            System.out.println(row[0] + ": " + row[1]);
        }
    }

    /**
     * Opens a window with the release values; closing it disposes the window, so the program can end.
     */
    public void showInfo()
    {
        final String[][] rows = rows();
        SwingUtilities.invokeLater(() ->
        {
            JPanel grid = new JPanel(new GridLayout(0, 2, 16, 4));
            grid.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
            for (String[] row : rows)
            {
                JLabel label = new JLabel(row[0] + ":");
                label.setFont(label.getFont().deriveFont(Font.BOLD));
                grid.add(label);
                grid.add(new JLabel(row[1]));
            }
            JFrame frame = new JFrame("Release info - " + info.getProject());
            JButton close = new JButton("Close");
            close.addActionListener(e -> frame.dispose());
            JPanel buttons = new JPanel();
            buttons.add(close);
            frame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
            frame.getContentPane().add(grid, BorderLayout.CENTER);
            frame.getContentPane().add(buttons, BorderLayout.SOUTH);
            frame.pack();
            frame.setLocationRelativeTo(null);
            frame.setVisible(true);
        });
    }
}
