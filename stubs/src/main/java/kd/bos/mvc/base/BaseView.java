// Stand-in for the host platform: the base of form views.
package kd.bos.mvc.base;

import kd.bos.form.IFormView;

/**
 * Empty here, unlike the platform's base view, which holds the shared view behaviour.
 */
public abstract class BaseView implements IFormView {
}
