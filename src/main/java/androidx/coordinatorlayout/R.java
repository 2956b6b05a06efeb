package androidx.coordinatorlayout;

public final class R {
  private R() {}

  public static final class attr {
    public static int coordinatorLayoutStyle = 2130903347;

    /**
     * <p>May be a reference to another resource, in the form "<code>@[+][<i>package</i>:]type/<i>name</i></code>"
     * or a theme attribute in the form "<code>?[<i>package</i>:][<i>type</i>/]<i>name</i></code>".
     */
    public static int keylines = 2130903622;

    /**
     * <p>May be a reference to another resource, in the form "<code>@[+][<i>package</i>:]type/<i>name</i></code>"
     * or a theme attribute in the form "<code>?[<i>package</i>:][<i>type</i>/]<i>name</i></code>".
     */
    public static int layout_anchor = 2130903634;

    /**
     * <p>Must be one or more (separated by '|') of the following constant values.</p>
     * <table>
     * <colgroup align="left" />
     * <colgroup align="left" />
     * <colgroup align="left" />
     * <tr><th>Constant</th><th>Value</th><th>Description</th></tr>
     * <tr><td><code>top</code></td><td><code>0x00000030</code></td><td></td></tr>
     * <tr><td><code>bottom</code></td><td><code>0x00000050</code></td><td></td></tr>
     * <tr><td><code>left</code></td><td><code>0x00000003</code></td><td></td></tr>
     * <tr><td><code>right</code></td><td><code>0x00000005</code></td><td></td></tr>
     * <tr><td><code>start</code></td><td><code>0x00800003</code></td><td></td></tr>
     * <tr><td><code>end</code></td><td><code>0x00800005</code></td><td></td></tr>
     * <tr><td><code>center_vertical</code></td><td><code>0x00000010</code></td><td></td></tr>
     * <tr><td><code>fill_vertical</code></td><td><code>0x00000070</code></td><td></td></tr>
     * <tr><td><code>center_horizontal</code></td><td><code>0x00000001</code></td><td></td></tr>
     * <tr><td><code>fill_horizontal</code></td><td><code>0x00000007</code></td><td></td></tr>
     * <tr><td><code>center</code></td><td><code>0x00000011</code></td><td></td></tr>
     * <tr><td><code>fill</code></td><td><code>0x00000077</code></td><td></td></tr>
     * <tr><td><code>clip_vertical</code></td><td><code>0x00000080</code></td><td></td></tr>
     * <tr><td><code>clip_horizontal</code></td><td><code>0x00000008</code></td><td></td></tr>
     * </table>
     */
    public static int layout_anchorGravity = 2130903635;

    /**
     * <p>May be a fully qualified class name, for example, "<code>com.google.android.samples.ClassName</code> or a string in the form "<code>relative.package.name</code>
     * which is relative to the application package name.
     */
    public static int layout_behavior = 2130903636;

    /**
     * <p>Must be one or more (separated by '|') of the following constant values.</p>
     * <table>
     * <colgroup align="left" />
     * <colgroup align="left" />
     * <colgroup align="left" />
     * <tr><th>Constant</th><th>Value</th><th>Description</th></tr>
     * <tr><td><code>top</code></td><td><code>0x00000030</code></td><td></td></tr>
     * <tr><td><code>bottom</code></td><td><code>0x00000050</code></td><td></td></tr>
     * <tr><td><code>left</code></td><td><code>0x00000003</code></td><td></td></tr>
     * <tr><td><code>right</code></td><td><code>0x00000005</code></td><td></td></tr>
     * <tr><td><code>start</code></td><td><code>0x00800003</code></td><td></td></tr>
     * <tr><td><code>end</code></td><td><code>0x00800005</code></td><td></td></tr>
     * </table>
     */
    public static int layout_dodgeInsetEdges = 2130903681;

    /**
     * <p>Must be one of the following constant values.</p>
     * <table>
     * <colgroup align="left" />
     * <colgroup align="left" />
     * <colgroup align="left" />
     * <tr><th>Constant</th><th>Value</th><th>Description</th></tr>
     * <tr><td><code>top</code></td><td><code>0x00000030</code></td><td></td></tr>
     * <tr><td><code>bottom</code></td><td><code>0x00000050</code></td><td></td></tr>
     * <tr><td><code>left</code></td><td><code>0x00000003</code></td><td></td></tr>
     * <tr><td><code>right</code></td><td><code>0x00000005</code></td><td></td></tr>
     * <tr><td><code>start</code></td><td><code>0x00800003</code></td><td></td></tr>
     * <tr><td><code>end</code></td><td><code>0x00800005</code></td><td></td></tr>
     * </table>
     */
    public static int layout_insetEdge = 2130903690;

    /**
     * <p>Must be a floating point value, such as "<code>1.2</code>".
     */
    public static int layout_keyline = 2130903691;

    /**
     * <p>May be a reference to another resource, in the form "<code>@[+][<i>package</i>:]type/<i>name</i></code>"
     * or a theme attribute in the form "<code>?[<i>package</i>:][<i>type</i>/]<i>name</i></code>".
     */
    public static int statusBarBackground = 2130903993;

    private attr() {}
  }

  public static final class id {
    public static int bottom = 2131230808;

    public static int end = 2131230876;

    public static int left = 2131230932;

    public static int none = 2131231009;

    public static int right = 2131231055;

    public static int start = 2131231107;

    public static int top = 2131231153;

    private id() {}
  }

  public static final class style {
    public static int Widget_Support_CoordinatorLayout = 2131821671;

    private style() {}
  }

  public static final class styleable {
    /**
     * <p>This symbol is the offset where the <code>android.R.attr.layout_gravity</code>
     * attribute's value can be found in the {@link #CoordinatorLayout_Layout} array.
     */
    public static int CoordinatorLayout_Layout_android_layout_gravity;

    /**
     * <p>This symbol is the offset where the {@link androidx.coordinatorlayout.R.attr#layout_anchor}
     * attribute's value can be found in the {@link #CoordinatorLayout_Layout} array.
     */
    public static int CoordinatorLayout_Layout_layout_anchor = 1;

    /**
     * <p>This symbol is the offset where the {@link androidx.coordinatorlayout.R.attr#layout_anchorGravity}
     * attribute's value can be found in the {@link #CoordinatorLayout_Layout} array.
     */
    public static int CoordinatorLayout_Layout_layout_anchorGravity = 2;

    /**
     * <p>This symbol is the offset where the {@link androidx.coordinatorlayout.R.attr#layout_behavior}
     * attribute's value can be found in the {@link #CoordinatorLayout_Layout} array.
     */
    public static int CoordinatorLayout_Layout_layout_behavior = 3;

    /**
     * <p>This symbol is the offset where the {@link androidx.coordinatorlayout.R.attr#layout_dodgeInsetEdges}
     * attribute's value can be found in the {@link #CoordinatorLayout_Layout} array.
     */
    public static int CoordinatorLayout_Layout_layout_dodgeInsetEdges = 4;

    /**
     * <p>This symbol is the offset where the {@link androidx.coordinatorlayout.R.attr#layout_insetEdge}
     * attribute's value can be found in the {@link #CoordinatorLayout_Layout} array.
     */
    public static int CoordinatorLayout_Layout_layout_insetEdge = 5;

    /**
     * <p>This symbol is the offset where the {@link androidx.coordinatorlayout.R.attr#layout_keyline}
     * attribute's value can be found in the {@link #CoordinatorLayout_Layout} array.
     */
    public static int CoordinatorLayout_Layout_layout_keyline = 6;

    /**
     * <p>This symbol is the offset where the {@link androidx.coordinatorlayout.R.attr#keylines}
     * attribute's value can be found in the {@link #CoordinatorLayout} array.
     */
    public static int CoordinatorLayout_keylines;

    /**
     * <p>This symbol is the offset where the {@link androidx.coordinatorlayout.R.attr#statusBarBackground}
     * attribute's value can be found in the {@link #CoordinatorLayout} array.
     */
    public static int CoordinatorLayout_statusBarBackground = 1;

    /**
     * Attributes that can be used with a CoordinatorLayout.
     * <p>Includes the following attributes:</p>
     * <table>
     * <colgroup align="left" />
     * <colgroup align="left" />
     * <tr><th>Attribute</th><th>Description</th></tr>
     * <tr><td><code>{@link #CoordinatorLayout_keylines keylines}</code></td><td>A reference to an array resource that will populate the coordinating layout's
     *                 keylines.</td></tr>
     * <tr><td><code>{@link #CoordinatorLayout_statusBarBackground statusBarBackground}</code></td><td>Drawable to use as a status bar background if available.</td></tr>
     * </table>
     *
     * @see #CoordinatorLayout_keylines
     * @see #CoordinatorLayout_statusBarBackground
     */
    public static int[] CoordinatorLayout = { 2130903622, 2130903993 };

    /**
     * Attributes that can be used with a CoordinatorLayout_Layout.
     * <p>Includes the following attributes:</p>
     * <table>
     * <colgroup align="left" />
     * <colgroup align="left" />
     * <tr><th>Attribute</th><th>Description</th></tr>
     * <tr><td><code>{@link #CoordinatorLayout_Layout_android_layout_gravity android:layout_gravity}</code></td><td></td></tr>
     * <tr><td><code>{@link #CoordinatorLayout_Layout_layout_anchor layout_anchor}</code></td><td>The id of a view that this view is anchored to.</td></tr>
     * <tr><td><code>{@link #CoordinatorLayout_Layout_layout_anchorGravity layout_anchorGravity}</code></td><td>The gravity within the anchor's bounds where this view will be placed.</td></tr>
     * <tr><td><code>{@link #CoordinatorLayout_Layout_layout_behavior layout_behavior}</code></td><td>Which {@link androidx.coordinatorlayout.widget.CoordinatorLayout.Behavior}
     *                 this view reacts to.</td></tr>
     * <tr><td><code>{@link #CoordinatorLayout_Layout_layout_dodgeInsetEdges layout_dodgeInsetEdges}</code></td><td>Which inset edges this view should dodge.</td></tr>
     * <tr><td><code>{@link #CoordinatorLayout_Layout_layout_insetEdge layout_insetEdge}</code></td><td>Which edge of the view should the inset be tracked for.</td></tr>
     * <tr><td><code>{@link #CoordinatorLayout_Layout_layout_keyline layout_keyline}</code></td><td>The keyline that this view should align to.</td></tr>
     * </table>
     *
     * @see #CoordinatorLayout_Layout_android_layout_gravity
     * @see #CoordinatorLayout_Layout_layout_anchor
     * @see #CoordinatorLayout_Layout_layout_anchorGravity
     * @see #CoordinatorLayout_Layout_layout_behavior
     * @see #CoordinatorLayout_Layout_layout_dodgeInsetEdges
     * @see #CoordinatorLayout_Layout_layout_insetEdge
     * @see #CoordinatorLayout_Layout_layout_keyline
     */
    public static int[] CoordinatorLayout_Layout = { android.R.attr.layout_gravity, 2130903634, 2130903635, 2130903636, 2130903681, 2130903690, 2130903691 };

    private styleable() {}
  }
}
