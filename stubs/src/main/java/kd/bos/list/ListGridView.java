// Stand-in for the host platform: the grid view part of a list.
package kd.bos.list;

import kd.bos.form.control.Control;

public class ListGridView extends Control {
}
