// Stand-in for the host platform: listens to clicks on a hyperlink cell.
package kd.bos.form.events;

public interface HyperLinkClickListener {

    void hyperLinkClick(HyperLinkClickEvent evt);
}
