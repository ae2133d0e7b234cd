/*
 * Sets up a dark theme for the Swing look and feel by filling the inherited AbstractMaterialTheme
 * fields with colors, fonts, borders and icons. installTheme runs the four install steps in a
 * fixed order, and that order matters. installIcons reads highlightBackgroundPrimary, and
 * installBorders reads backgroundTextField, and both of these fields are assigned only in
 * installColor. installUIDefault adds nothing of its own and passes the given table to the
 * superclass.
 */
package mdlaf.themes;

import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.UIDefaults;
import javax.swing.plaf.BorderUIResource;
import javax.swing.plaf.ColorUIResource;

import jiconfont.icons.google_material_design_icons.GoogleMaterialDesignIcons;

import mdlaf.shadows.DropShadowBorder;
import mdlaf.utils.MaterialBorders;
import mdlaf.utils.MaterialColors;
import mdlaf.utils.MaterialFontFactory;
import mdlaf.utils.MaterialImageFactory;

public class MaterialOceanicTheme extends AbstractMaterialTheme {

    @Override
    public void installTheme() {
        // Colors must come first. The icon tints and the spinner border read color fields, and
        // those fields would still be unset if this call moved later.
        installColor();
        installFonts();
        installBorders();
        installIcons();
    }

    /**
     * Each of the four font fields is fetched from the shared MaterialFontFactory instance by a
     * style-name key, so this step does not depend on any color field.
     */
    @Override
    protected void installFonts() 

    {	fontBold = MaterialFontFactory.getInstance().getFont("BOLD");
        fontItalic = MaterialFontFactory.getInstance().getFont("ITALIC");
        fontMedium = MaterialFontFactory.getInstance().getFont("MEDIUM");
        fontRegular = MaterialFontFactory.getInstance().getFont("REGULAR");}
    
       @Override
    protected void installIcons() {
          
       

        // The checked box is tinted with the lime highlight color chosen in installColor, while
        // the empty box outline is plain white. A null highlight here would reach the image
        // factory if colors were not installed first.
        selectedCheckBoxIcon = MaterialImageFactory.getInstance().getImage(GoogleMaterialDesignIcons.CHECK_BOX, highlightBackgroundPrimary);
        unselectedCheckBoxIcon = MaterialImageFactory.getInstance().getImage(GoogleMaterialDesignIcons.CHECK_BOX_OUTLINE_BLANK, MaterialColors.WHITE);

        // Radio button images are loaded by resource name from the white set rather than drawn
        // from a tinted glyph, so the highlight color does not affect them.
        selectedRadioButtonIcon = MaterialImageFactory.getInstance().getImage("white/radio-checked-white");
        unselectedRadioButtonIcon = MaterialImageFactory.getInstance().getImage("white/radio_unchecked-white");
        
       

        // The four table checkbox fields reuse the same Icon objects as the plain checkboxes.
        // Replacing selectedCheckBoxIcon or unselectedCheckBoxIcon above changes every table
        // variant as well.
        selectedCheckBoxIconTable = selectedCheckBoxIcon;
        unselectedCheckBoxIconTable = unselectedCheckBoxIcon;

        selectedCheckBoxIconSelectionRowTable = selectedCheckBoxIcon;
        unselectedCheckBoxIconSelectionRowTable = unselectedCheckBoxIcon;

        // A collapsed tree node shows a white right arrow, and an expanded node shows a down arrow
        // in the highlight color.
        closedIconTree = MaterialImageFactory.getInstance().getImage(GoogleMaterialDesignIcons.KEYBOARD_ARROW_RIGHT, MaterialColors.WHITE);
        openIconTree = MaterialImageFactory.getInstance().getImage(GoogleMaterialDesignIcons.KEYBOARD_ARROW_DOWN, highlightBackgroundPrimary);

        // Task pane and option pane images use names without the white/ prefix that the file
        // chooser, toggle and close images below use.
        yesCollapsedTaskPane = MaterialImageFactory.getInstance().getImage("yes-collapsed");
        noCollapsedTaskPane = MaterialImageFactory.getInstance().getImage("no-collapsed");

        warningIconOptionPane = MaterialImageFactory.getInstance().getImage("warning");
        errorIconIconOptionPane = MaterialImageFactory.getInstance().getImage("error");
        questionIconOptionPane = MaterialImageFactory.getInstance().getImage("question");
        informationIconOptionPane = MaterialImageFactory.getInstance().getImage("information");

        // All file chooser images come from the white/ resource set, matching the white textColor
        // used on the dark backgrounds.
        iconComputerFileChooser = MaterialImageFactory.getInstance().getImage("white/computer");
        iconDirectoryFileChooser = MaterialImageFactory.getInstance().getImage("white/folder");
        iconFileFileChooser = MaterialImageFactory.getInstance().getImage("white/file");
        iconFloppyDriveFileChooser = MaterialImageFactory.getInstance().getImage("white/floppy_drive");
        iconHardDriveFileChooser = MaterialImageFactory.getInstance().getImage("white/hard_drive");
        iconHomeFileChooser = MaterialImageFactory.getInstance().getImage("white/home");
        iconListFileChooser = MaterialImageFactory.getInstance().getImage("white/list");
        iconDetailsFileChooser = MaterialImageFactory.getInstance().getImage("white/details");
        iconNewFolderFileChooser = MaterialImageFactory.getInstance().getImage("white/new_folder");
        iconUpFolderFileChooser = MaterialImageFactory.getInstance().getImage("white/back_arrow");

        unselectedIconToggleButton = MaterialImageFactory.getInstance().getImage("white/toggle_off");
        selectedIconToggleButton = MaterialImageFactory.getInstance().getImage("white/toggle_on");

        // The title pane close button also comes from the white set, like the file chooser and
        // toggle images.
        iconCloseTitlePane = MaterialImageFactory.getInstance().getImage("white/close-button");
    }
    
    @Override
    protected void installBorders() {
        // The superclass runs first, so only the fields reassigned below override its borders. Any
        // border not set here keeps the superclass value.
        super.installBorders();
       
        // Wrapping the drop-shadow border in BorderUIResource marks it as supplied by the look and
        // feel. Swing then replaces it when the look and feel changes, and leaves it alone when an
        // application sets its own border.
        borderMenuBar = new BorderUIResource(new DropShadowBorder(Color.DARK_GRAY, 10, 4, .3f, 12, false, false, true, false));
        borderPopupMenu = MaterialBorders.OCEAN_LINE_BORDER;
        // The spinner outline reuses backgroundTextField from installColor, so the line blends
        // with the field's background.
        borderSpinner = new BorderUIResource(BorderFactory.createLineBorder(backgroundTextField));
       // The slider border adds 15 pixels of empty padding inside a dark line on every side. The
       // table header cells below use the same pattern with 5 pixels.
       borderSlider = new BorderUIResource(BorderFactory.createCompoundBorder(MaterialBorders.DARK_LINE_BORDER, BorderFactory.createEmptyBorder(15, 15, 15, 15)));
        cellBorderTableHeader = new BorderUIResource(BorderFactory.createCompoundBorder(MaterialBorders.DARK_LINE_BORDER, BorderFactory.createEmptyBorder(5, 5, 5, 5)));
        borderToolBar = MaterialBorders.OCEAN_LINE_BORDER;
        borderDialogRootPane = MaterialBorders.OCEAN_LINE_BORDER;
        borderProgressBar = MaterialBorders.OCEAN_LINE_BORDER;
        // The combo box gets a rounded white line border, with 12 passed as the rounding value to
        // the factory method.
        borderComboBox = MaterialBorders.roundedLineColorBorder(MaterialColors.WHITE, 12);
        borderTable = MaterialBorders.OCEAN_LINE_BORDER;
        borderTableHeader = MaterialBorders.OCEAN_LINE_BORDER;
        // The titled border line is white, the same value that installColor gives
        // colorTextTitledBorder through textColor.
        borderTitledBorder = new BorderUIResource(BorderFactory.createLineBorder(MaterialColors.WHITE));

        
       
        
    }
     @Override
    protected void installColor() 
    {
        // These four base values are copied into several later fields (tree selection, toggle
        // buttons, titled border text), so they must be assigned before those lines.
        backgroundPrimary = MaterialColors.DARKLY_STRONG_BLUE;		
        highlightBackgroundPrimary = MaterialColors.LIME_A400;
        textColor = MaterialColors.WHITE;
        disableTextColor = MaterialColors.GRAY_500;
        
        // Default buttons invert the normal scheme. Normal buttons are dark blue with white text,
        // while default buttons are lime with black text and a black focus color.
        buttonBackgroundColor = MaterialColors.DARKLY_STRONG_BLUE;
        buttonBackgroundColorMouseHover = MaterialColors.DARKLY_BLUE ;
        buttonTextColor = MaterialColors.WHITE;		
        buttonDefaultBackgroundColorMouseHover = MaterialColors.LIME_200 ;
        buttonDefaultBackgroundColor = MaterialColors.LIME_A200  ;
        buttonDefaultTextColor = MaterialColors.BLACK;		
        
        buttonDisabledBackground = MaterialColors.COSMO_DARK_GRAY;
        buttonDisabledForeground = MaterialColors.GRAY_500;
        buttonFocusColor = MaterialColors.WHITE ;
        buttonDefaultFocusColor = MaterialColors.BLACK ;
        buttonBorderColor = MaterialColors.GRAY_200;
        buttonColorHighlight = MaterialColors.GRAY_400;
        
        selectedInDropDownBackgroundComboBox = MaterialColors.LIME_A400;
        selectedForegroundComboBox = MaterialColors.BLACK;
       
        // The menu background is an explicit RGB value (31, 51, 71) rather than a palette
        // constant. It is wrapped in ColorUIResource so Swing treats it as look-and-feel supplied.
        menuBackground = new ColorUIResource(31, 51, 71);
        menuBackgroundMouseHover = MaterialColors.DARKLY_BLUE ;	
        menuTextColor = MaterialColors.WHITE;
        menuDisableBackground = MaterialColors.TRANSPANENT;
        
        // All four scroll bar thumb shades are the same GRAY_500, so the thumb shows no shading
        // between its highlight and its shadow.
        arrowButtonColorScrollBar = MaterialColors.DARKLY_STRONG_BLUE; 
        trackColorScrollBar = MaterialColors.DARKLY_BLUE;
        thumbColorScrollBar = MaterialColors.GRAY_500;
        thumbDarkShadowColorScrollBar = MaterialColors.GRAY_500;
        thumbHighlightColorScrollBar = MaterialColors.GRAY_500;
        thumbShadowColorScrollBar = MaterialColors.GRAY_500;
        arrowButtonOnClickColorScrollBar =MaterialColors.DARKLY_BLUE;
        mouseHoverColorScrollBar = MaterialColors.GRAY_300;
        
        trackColorSlider = MaterialColors.DARKLY_BLUE;
        // The slider halo is LIME_A200 passed through MaterialColors.bleach with a factor of 0.5f.
        haloColorSlider = MaterialColors.bleach(MaterialColors.LIME_A200, 0.5f);
        
        highlightColorTabbedPane = MaterialColors.DARKLY_STRONG_BLUE;
        borderHighlightColorTabbedPane = MaterialColors.DARKLY_STRONG_BLUE;		
		focusColorLineTabbedPane = MaterialColors.LIME_A400;
		disableColorTabTabbedPane = MaterialColors.COSMO_STRONG_GRAY;		
        
        // Table rows alternate between DARKLY_BLUE and DARKLY_STRONG_BLUE. Selected rows switch to
        // light lime with black text, and header text uses LIME_A400.
        backgroundTable = MaterialColors.DARKLY_BLUE;
        backgroundTableHeader = MaterialColors.DARKLY_STRONG_BLUE;
        foregroundTable =MaterialColors.WHITE;
        foregroundTableHeader = MaterialColors.LIME_A400;
        selectionBackgroundTable = MaterialColors.LIME_A100;
        selectionForegroundTable = MaterialColors.BLACK;
        gridColorTable = MaterialColors.COSMO_BLACK;
        alternateRowBackgroundTable = MaterialColors.DARKLY_STRONG_BLUE;
        
        dockingBackgroundToolBar = MaterialColors.LIGHT_GREEN_A100;
        floatingBackgroundToolBar = MaterialColors.GRAY_200;
        
        // These copy the reference held by backgroundPrimary at this moment. Reassigning
        // backgroundPrimary afterwards would leave the tree selection colors unchanged.
        selectionBackgroundTree = backgroundPrimary;
        selectionBorderColorTree = backgroundPrimary;
        
        // backgroundTextField must be set before the spinner line below and before installBorders,
        // because both read it.
        backgroundTextField = MaterialColors.DARKLY_BLUE;
        inactiveForegroundTextField = MaterialColors.WHITE;
        inactiveBackgroundTextField = MaterialColors.DARKLY_BLUE;
        selectionBackgroundTextField = MaterialColors.LIME_A100;
        selectionForegroundTextField = MaterialColors.BLACK;
        disabledBackgroudnTextField = MaterialColors.DARKLY_BLUE;
        disabledForegroundTextField = MaterialColors.GRAY_500;
        inactiveColorLineTextField = MaterialColors.WHITE;
        activeColorLineTextField = MaterialColors.LIME_A400;
        
        arrowButtonBackgroundSpinner = backgroundTextField;
        mouseHoverButtonColorSpinner = MaterialColors.DARKLY_STRONG_BLUE;
        
        titleBackgroundGradientStartTaskPane = MaterialColors.GRAY_300;
        titleBackgroundGradientEndTaskPane =	MaterialColors.GRAY_500;
        titleOverTaskPane = MaterialColors.WHITE;
        specialTitleOverTaskPane = MaterialColors.WHITE;
        backgroundTaskPane = MaterialColors.DARKLY_STRONG_BLUE;
        borderColorTaskPane = MaterialColors.DARKLY_STRONG_BLUE;
        contentBackgroundTaskPane = MaterialColors.DARKLY_STRONG_BLUE;
        
        selectionBackgroundList =MaterialColors.DARKLY_BLUE;
        selectionForegroundList = MaterialColors.WHITE;
        
       backgroundProgressBar = MaterialColors.DARKLY_BLUE;
       foregroundProgressBar = MaterialColors.LIME_A400;
       
        // The toggle buttons without icons reuse the highlight, primary and text colors assigned
        // at the top, so these lines must stay after them.
        withoutIconSelectedBackgroundToggleButton = highlightBackgroundPrimary;
        withoutIconSelectedForegoundToggleButton = MaterialColors.BLACK;
        withoutIconBackgroundToggleButton = backgroundPrimary;
        withoutIconForegroundToggleButton = textColor;
        
        // The split pane divider is dark gray at rest and switches to the lime accent when
        // focused.
        colorDividierSplitPane = MaterialColors.COSMO_DARK_GRAY;
        colorDividierFocusSplitPane = MaterialColors.LIME_A400;
        
        colorTextTitledBorder = textColor;
        
        backgroundSeparator = MaterialColors.GRAY_300;
		foregroundSeparator = MaterialColors.GRAY_300;
		
		
    }
      

    @Override
    public void installUIDefault(final UIDefaults table) {
        // The overridden method passes the table straight to the superclass, so this theme
        // installs no UIDefaults entries of its own here.
        super.installUIDefault(table);
     
    }

    @Override
    public String getName() {
        return "Material Dark";
    }

}
