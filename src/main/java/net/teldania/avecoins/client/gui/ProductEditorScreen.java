/*
 * Provides the admin form for creating a new shop product or editing an existing one. The
 * constructor seeds the toggle, category, captured-item and discount state from the existing
 * product, or from defaults when there is none. init builds the text fields, three autocomplete
 * fields and the toggle buttons, and the toggle handlers keep each button's look in step with its
 * flag. save checks the inputs in a fixed order and sends the product as JSON to the server.
 * Failed checks share validationKey, which renderPanel shows as a footer under labels and a live
 * preview built from the current field text.
 */
package net.teldania.avecoins.client.gui;

import java.util.Arrays;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.teldania.avecoins.config.AtomicJsonStore;
import net.teldania.avecoins.config.CraftingConfig;
import net.teldania.avecoins.network.ClientNetworking;
import net.teldania.avecoins.network.ServerboundAvecoinsPayload;
import net.teldania.avecoins.shop.ShopData;
import net.teldania.avecoins.shop.ShopItemStacks;
import net.teldania.avecoins.shop.ShopService;

public final class ProductEditorScreen extends AvecoinsScreen {
   private final AdminShopScreen parent;
   private final ShopService.ShopSnapshot snapshot;
   /**
    * Null when a new product is being created; this choice sets the title, whether the id can be
    * edited and where sortOrder comes from.
    */
   private final ShopData.Product existing;
   private EditBox idBox;
   private EditBox nameBox;
   private EditBox itemBox;
   private EditBox itemCountBox;
   private EditBox currencyBox;
   private EditBox priceBox;
   private EditBox stockBox;
   private EditBox sellingPriceBox;
   private AutocompleteField itemAutocomplete;
   private AutocompleteField currencyAutocomplete;
   private AutocompleteField categoryAutocomplete;
   private PanelButton discountButton;
   private PanelButton statusButton;
   private PanelButton sellButton;
   /**
    * A new product starts enabled but with selling switched off.
    */
   private boolean enabled;
   private boolean sellEnabled;
   /**
    * Holds the registry id and encoded stack of the last held item taken with the hand button. The
    * data stays valid only while the item box still shows this id.
    */
   private String capturedItemId;
   private String capturedItemData;
   /**
    * This can name a category that is not in the snapshot, for example "" after an unknown name is
    * typed; save rejects that.
    */
   private String selectedCategoryId;
   /**
    * Holds a translation key for the footer message; an empty string means no message is shown.
    */
   private String validationKey = "";
   /**
    * Holds 0 for no discount, otherwise one of DISCOUNT_OPTIONS.
    */
   private int discountPercent;
   /**
    * Must stay sorted ascending, because cycleDiscount looks up the current value with
    * Arrays.binarySearch.
    */
   private static final int[] DISCOUNT_OPTIONS = new int[]{5, 10, 20, 30, 40, 50, 60, 70, 80, 90};

   public ProductEditorScreen(AdminShopScreen parent, ShopService.ShopSnapshot snapshot, String categoryId, ShopData.Product existing) {
      super(Component.translatable(existing == null ? "gui.avecoins.product.new_title" : "gui.avecoins.product.edit_title"));
      this.parent = parent;
      this.snapshot = snapshot;
      this.existing = existing;
      this.enabled = existing == null || existing.enabled;
      this.sellEnabled = existing != null && existing.sellEnabled;
      this.capturedItemId = existing == null ? "" : existing.itemId;
      this.capturedItemData = existing == null ? "" : existing.itemData;
      // When editing, the product's own category wins over the categoryId argument.
      this.selectedCategoryId = existing == null ? categoryId : existing.categoryId;
      this.discountPercent = nearestDiscountPercent(existing);
   }

   /**
    * Builds a new admin screen from the given snapshot and result text, keeping the parent's
    * selected category and its category and product page positions.
    */
   public AdminShopScreen refreshedParent(ShopService.ShopSnapshot snapshot, String result) {
      return new AdminShopScreen(snapshot, result, this.parent.selectedCategoryId(), this.parent.categoryPage(), this.parent.productPage());
   }

   protected void init() {
      // The x offsets below are repeated in renderPanel, so labels only line up with their fields
      // while both sets match.
      this.layoutPanel(700, 400);
      this.addHeaderBackButton(this.parent);
      int left = this.panelLeft + 40;
      int right = this.panelLeft + 365;
      int paymentLeft = this.panelLeft + 40;
      int priceLeft = this.panelLeft + 358;
      int discountLeft = this.panelLeft + 418;
      int sellingLeft = this.panelLeft + 520;
      int allowSellingLeft = this.panelLeft + 580;
      // The 48-character limit matches the upper bound of the id pattern checked in save.
      this.idBox = this.field(left, this.panelTop + 92, 296, 48, this.existing == null ? "" : this.existing.id);
      if (this.existing != null) {
         // The id is locked when editing, so save always sends the id of the product being edited.
         this.idBox.setEditable(false);
      }

      this.nameBox = this.field(right, this.panelTop + 92, 295, 64, this.existing == null ? "" : this.existing.name);
      // Suggests every registered item id except air, with at most 128 characters.
      this.itemAutocomplete = new AutocompleteField(this.font, left, this.panelTop + 142, 200, 128, this.existing == null ? "" : this.existing.itemId, itemIds(), AutocompleteField::registeredItem, (value) -> {
         // Captured item data only applies to the item it was taken from
         if (!value.equals(this.capturedItemId)) {
            // Any typed item that differs from the captured one drops the encoded data, so stack
            // data from one item is never saved under another id.
            this.capturedItemData = "";
         }

      });
      this.itemBox = this.itemAutocomplete.box();
      this.addRenderableWidget(this.itemBox);
      PanelButton useProductInHand = new PanelButton(left + 206, this.panelTop + 142, 90, 20, Component.translatable("gui.avecoins.use_held_item_short"), PanelButton.Variant.HEADER, (button) -> this.setProductFromHand());
      useProductInHand.setTooltip(Tooltip.create(Component.translatable("gui.avecoins.product.item_data_help")));
      this.addRenderableWidget(useProductInHand);
      // Category suggestions are display names and never show an item icon. Each choice is mapped
      // back to an id, and an unknown name gives "".
      this.categoryAutocomplete = new AutocompleteField(this.font, right, this.panelTop + 142, 145, 64, this.selectedCategoryName(), this.categoryNames(), (value) -> {
         return ItemStack.EMPTY;
      }, (value) -> {
         this.selectedCategoryId = this.categoryIdForName(value);
      });
      this.addRenderableWidget(this.categoryAutocomplete.box());
      // Two characters fit the allowed count range of 1 to 64. The stock box allows 11 characters
      // so a minus sign plus ten digits fits.
      this.itemCountBox = this.field(right + 155, this.panelTop + 142, 62, 2, this.existing == null ? "" : Integer.toString(this.existing.itemCount));
      this.stockBox = this.field(right + 225, this.panelTop + 142, 62, 11, this.existing == null ? "" : Integer.toString(this.existing.stock));
      // Suggestions are limited to the sorted MANAGED_RESULTS ids. Picking a valid one clears
      // whatever footer message is showing, not only a currency one.
      this.currencyAutocomplete = new AutocompleteField(this.font, paymentLeft, this.panelTop + 218, 200, 128, this.existing == null ? "" : this.existing.currencyId, CraftingConfig.MANAGED_RESULTS.stream().sorted().toList(), AutocompleteField::registeredItem, (value) -> {
         if (CraftingConfig.MANAGED_RESULTS.contains(value)) {
            this.validationKey = "";
         }

      });
      this.currencyBox = this.currencyAutocomplete.box();
      this.addRenderableWidget(this.currencyBox);
      this.addRenderableWidget(new PanelButton(paymentLeft + 206, this.panelTop + 218, 90, 20, Component.translatable("gui.avecoins.use_held_item_short"), PanelButton.Variant.HEADER, (button) -> this.setCurrencyFromHand()));
      // A ten-digit price can still overflow int parsing; save reports that as invalid numbers.
      this.priceBox = this.field(priceLeft, this.panelTop + 218, 52, 10, this.existing == null ? "" : Integer.toString(this.existing.price));
      // A zero discount is drawn muted in the secondary style, while an active discount is drawn
      // green in the selected style.
      this.discountButton = new PanelButton(discountLeft, this.panelTop + 218, 82, 20, Component.literal(this.discountLabel()), this.discountPercent == 0 ? PanelButton.Variant.SECONDARY : PanelButton.Variant.SELECTED, this.discountPercent == 0 ? GuiTheme.MUTED : GuiTheme.SUCCESS, (button) -> {
         this.cycleDiscount();
      });
      this.addRenderableWidget(this.discountButton);
      // The selling price is prefilled only when selling is on and the existing product has a
      // selling price.
      this.sellingPriceBox = this.field(sellingLeft, this.panelTop + 218, 52, 10, this.sellEnabled && this.existing != null && this.existing.sellingPrice != null ? Integer.toString(this.existing.sellingPrice) : "");
      this.sellingPriceBox.setEditable(this.sellEnabled);
      this.sellingPriceBox.active = this.sellEnabled;
      this.sellButton = new PanelButton(allowSellingLeft, this.panelTop + 218, 82, 20, Component.translatable(this.sellEnabled ? "gui.avecoins.enabled" : "gui.avecoins.disabled"), this.sellEnabled ? PanelButton.Variant.SELECTED : PanelButton.Variant.SECONDARY, this.sellEnabled ? GuiTheme.SUCCESS : GuiTheme.MUTED, (button) -> {
         this.toggleSelling();
      });
      this.addRenderableWidget(this.sellButton);
      // The status button keeps the selected style in both states; only its text and colour
      // change.
      this.statusButton = new PanelButton(this.panelLeft + 120, this.panelTop + 305, 150, 20, Component.translatable(this.enabled ? "gui.avecoins.enabled" : "gui.avecoins.disabled"), PanelButton.Variant.SELECTED, this.enabled ? GuiTheme.SUCCESS : GuiTheme.ERROR, (button) -> {
         this.toggleEnabled();
      });
      this.addRenderableWidget(this.statusButton);
      this.addRenderableWidget(new PanelButton(this.panelLeft + 432, this.panelTop + 305, 148, 22, Component.translatable("gui.avecoins.save"), PanelButton.Variant.SELECTED, (button) -> {
         this.save();
      }));
   }

   private EditBox field(int x, int y, int width, int max, String value) {
      // Every field is 20 pixels high and has an empty narration label.
      EditBox box = new EditBox(this.font, x, y, width, 20, Component.empty());
      box.setMaxLength(max);
      box.setValue(value);
      this.addRenderableWidget(box);
      return box;
   }

   private void toggleEnabled() {
      this.enabled = !this.enabled;
      this.statusButton.setMessage(Component.translatable(this.enabled ? "gui.avecoins.enabled" : "gui.avecoins.disabled"));
      this.statusButton.setTextColor(this.enabled ? GuiTheme.SUCCESS : GuiTheme.ERROR);
   }

   private void toggleSelling() {
      this.sellEnabled = !this.sellEnabled;
      if (!this.sellEnabled) {
         // Clearing the box when selling is switched off means no leftover selling price is kept
         // in the box or in the preview.
         this.sellingPriceBox.setValue("");
      }

      this.sellingPriceBox.setEditable(this.sellEnabled);
      this.sellingPriceBox.active = this.sellEnabled;
      this.sellButton.setMessage(Component.translatable(this.sellEnabled ? "gui.avecoins.enabled" : "gui.avecoins.disabled"));
      this.sellButton.setTextColor(this.sellEnabled ? GuiTheme.SUCCESS : GuiTheme.MUTED);
      this.sellButton.setVariant(this.sellEnabled ? PanelButton.Variant.SELECTED : PanelButton.Variant.SECONDARY);
   }

   private void setCurrencyFromHand() {
      // An empty hand or a missing player does nothing and leaves any message in place.
      if (this.minecraft.player == null || this.minecraft.player.getMainHandItem().isEmpty()) {
         return;
      }

      String currencyId = BuiltInRegistries.ITEM.getKey(this.minecraft.player.getMainHandItem().getItem()).toString();
      // A held item outside the managed currency set sets an error message and leaves the box
      // unchanged.
      if (!CraftingConfig.MANAGED_RESULTS.contains(currencyId)) {
         this.validationKey = "gui.avecoins.editor.currency_hand_required";
         return;
      }
      this.validationKey = "";
      this.currencyAutocomplete.setValue(currencyId);
   }

   private void setProductFromHand() {
      if (this.minecraft.level == null || this.minecraft.player == null || this.minecraft.player.getMainHandItem().isEmpty()) {
         return;
      }
      // The captured id is set before the box value. If the change callback runs, it then sees a
      // match and keeps the data that was just captured.
      this.capturedItemId = BuiltInRegistries.ITEM.getKey(this.minecraft.player.getMainHandItem().getItem()).toString();
      this.capturedItemData = ShopItemStacks.encode(this.minecraft.level.registryAccess(), this.minecraft.player.getMainHandItem());
      this.itemAutocomplete.setValue(this.capturedItemId);
   }

   private static List<String> itemIds() {
      // Air is left out of the suggestions; the ids are sorted as strings such as namespace:path.
      return BuiltInRegistries.ITEM.keySet().stream().filter((id) -> BuiltInRegistries.ITEM.getValue(id) != Items.AIR).map(Identifier::toString).sorted().toList();
   }

   private List<String> categoryNames() {
      // Blank names are dropped and duplicate names are merged into one suggestion.
      return this.snapshot.categories.stream().map((category) -> category.name).filter((name) -> name != null && !name.isBlank()).distinct().sorted().toList();
   }

   private String categoryIdForName(String name) {
      // If several categories share a name, the first one in snapshot order is chosen; with no
      // match the result is "".
      return this.snapshot.categories.stream().filter((category) -> category.name.equals(name)).map((category) -> category.id).findFirst().orElse("");
   }

   // Picks the discount option closest to the stored discount price
   private static int nearestDiscountPercent(ShopData.Product product) {
      if (product != null && product.discountPrice != null && product.price > 0) {
         int percent = Math.round((product.price - product.discountPrice) * 100.0F / product.price);
         int best = 0;
         int distance = Integer.MAX_VALUE;
         for (int option : DISCOUNT_OPTIONS) {
            if (Math.abs(option - percent) < distance) {
               distance = Math.abs(option - percent);
               best = option;
            }
         }

         return best;
      } else {
         return 0;
      }
   }

   private String discountLabel() {
      // Zero shows the translated "disabled" text; any other value shows as a plain percentage
      // such as "30%".
      return this.discountPercent == 0 ? Component.translatable("gui.avecoins.disabled").getString() : this.discountPercent + "%";
   }

   /**
    * Cycles 0, 5, 10, 20 and so on up to 90, then back to 0. A value not found among the options
    * also resets to 0.
    */
   private void cycleDiscount() {
      if (this.discountPercent == 0) {
         this.discountPercent = DISCOUNT_OPTIONS[0];
      } else {
         int index = Arrays.binarySearch(DISCOUNT_OPTIONS, this.discountPercent);
         this.discountPercent = index >= 0 && index + 1 < DISCOUNT_OPTIONS.length ? DISCOUNT_OPTIONS[index + 1] : 0;
      }

      this.discountButton.setMessage(Component.literal(this.discountLabel()));
      this.discountButton.setTextColor(this.discountPercent == 0 ? GuiTheme.MUTED : GuiTheme.SUCCESS);
      this.discountButton.setVariant(this.discountPercent == 0 ? PanelButton.Variant.SECONDARY : PanelButton.Variant.SELECTED);
   }

   private String selectedCategoryName() {
      // When the id matches no category, the translated select-category prompt is shown instead.
      return this.snapshot.categories.stream().filter((category) -> category.id.equals(this.selectedCategoryId)).map((category) -> category.name).findFirst().orElseGet(() -> Component.translatable("gui.avecoins.product.select_category").getString());
   }

   /**
    * Clicks are converted to the panel's virtual coordinates. They are offered to the item,
    * currency and category dropdowns in that order, and the first one that handles the click stops
    * the rest. Only unhandled clicks reach the normal widgets, so an open dropdown takes priority
    * over the fields it covers.
    */
   public boolean mouseClicked(MouseButtonEvent event, boolean doubled) {
      double x = this.virtualMouseX(event.x());
      double y = this.virtualMouseY(event.y());
      return !this.itemAutocomplete.mouseClicked(x, y, event.button()) && !this.currencyAutocomplete.mouseClicked(x, y, event.button()) && !this.categoryAutocomplete.mouseClicked(x, y, event.button()) ? super.mouseClicked(event, doubled) : true;
   }

   public boolean keyPressed(KeyEvent event) {
      // Keys follow the same order as clicks, so an open dropdown gets navigation keys before the
      // focused field.
      return !this.itemAutocomplete.keyPressed(event.key()) && !this.currencyAutocomplete.keyPressed(event.key()) && !this.categoryAutocomplete.keyPressed(event.key()) ? super.keyPressed(event) : true;
   }

   /**
    * Checks run in this order: id, name, item, currency, category, then numbers and ranges. The
    * first failure sets its message and stops. A successful save sends the payload without
    * changing validationKey.
    */
   private void save() {
      // An id must be 1 to 48 lowercase letters, digits, underscores or hyphens.
      if (!this.idBox.getValue().matches("[a-z0-9_-]{1,48}")) {
         this.validationKey = "gui.avecoins.editor.invalid_id";
      } else if (this.nameBox.getValue().isBlank()) {
         this.validationKey = "gui.avecoins.editor.invalid_name";
      } else {
         Identifier itemId = Identifier.tryParse(this.itemBox.getValue());
         if (itemId != null && BuiltInRegistries.ITEM.containsKey(itemId)) {
            Identifier currencyId = Identifier.tryParse(this.currencyBox.getValue());
            // A currency must parse as an id, exist in the item registry and, as the exact box
            // text, be one of the managed currency ids.
            if (currencyId != null && BuiltInRegistries.ITEM.containsKey(currencyId) && CraftingConfig.MANAGED_RESULTS.contains(this.currencyBox.getValue())) {
               if (this.snapshot.categories.stream().noneMatch((category) -> category.id.equals(this.selectedCategoryId))) {
                  this.validationKey = "gui.avecoins.editor.invalid_category";
                  return;
               }

               ShopData.Product product = new ShopData.Product();
               product.id = this.idBox.getValue();
               product.categoryId = this.selectedCategoryId;
               product.name = this.nameBox.getValue();
               product.itemId = this.itemBox.getValue();
               product.itemData = this.capturedItemData;
               product.currencyId = this.currencyBox.getValue();
               product.enabled = this.enabled;
               product.sellEnabled = this.sellEnabled;
               // An edit keeps the existing sort position; a new product gets 0.
               product.sortOrder = this.existing == null ? 0 : this.existing.sortOrder;
               try {
                  product.itemCount = Integer.parseInt(this.itemCountBox.getValue());
                  product.price = Integer.parseInt(this.priceBox.getValue());
                  // The discount price is worked out from the parsed price before the range
                  // checks, so those checks also cover it.
                  product.discountPrice = this.discountedPrice(product.price);
                  product.stock = Integer.parseInt(this.stockBox.getValue());
                  // A disabled or blank selling price is sent as null instead of failing to parse.
                  product.sellingPrice = this.sellEnabled && !this.sellingPriceBox.getValue().isBlank() ? Integer.parseInt(this.sellingPriceBox.getValue()) : null;
               } catch (NumberFormatException exception) {
                  this.validationKey = "gui.avecoins.editor.invalid_numbers";
                  return;
               }

               // The item count must be 1 to 64. Price must be 1 to 1000000000, and stock -1 to
               // 1000000000. A selling price, if set, must be at least 1 and no more than the
               // product's effectivePrice(). A discount price, if set, must be at least 1 and
               // strictly below the price.
               if (product.itemCount >= 1 && product.itemCount <= 64 && product.price >= 1 && product.price <= 1000000000 && product.stock >= -1 && product.stock <= 1000000000 && (product.sellingPrice == null || product.sellingPrice >= 1 && product.sellingPrice <= product.effectivePrice()) && (product.discountPrice == null || product.discountPrice >= 1 && product.discountPrice < product.price)) {
                  // The product goes to the server as its Gson JSON under the "save_product"
                  // action.
                  ClientNetworking.send(new ServerboundAvecoinsPayload("save_product", AtomicJsonStore.gson().toJson(product)));
                  return;
               }

               this.validationKey = "gui.avecoins.editor.invalid_numbers";
            } else {
               this.validationKey = "gui.avecoins.editor.invalid_currency";
            }
         } else {
            this.validationKey = "gui.avecoins.editor.invalid_item";
         }
      }
   }

   protected void renderPanel(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
      this.renderHeader(graphics, Component.translatable("gui.avecoins.product.subtitle"));
      this.divider(graphics, this.panelTop + 68, 24);
      int left = this.panelLeft + 40;
      int right = this.panelLeft + 365;
      int paymentLeft = this.panelLeft + 40;
      int priceLeft = this.panelLeft + 358;
      int discountLeft = this.panelLeft + 418;
      int sellingLeft = this.panelLeft + 520;
      int allowSellingLeft = this.panelLeft + 580;
      this.label(graphics, "#", "gui.avecoins.product.id", left, this.panelTop + 79);
      this.label(graphics, "✎", "gui.avecoins.product.name", right, this.panelTop + 79);
      this.label(graphics, "◆", "gui.avecoins.product.item", left, this.panelTop + 129);
      this.label(graphics, "☰", "gui.avecoins.product.category", right, this.panelTop + 129);
      this.label(graphics, "×", "gui.avecoins.product.item_count", right + 155, this.panelTop + 129);
      this.label(graphics, "∞", "gui.avecoins.product.stock", right + 225, this.panelTop + 129);
      this.example(graphics, "gui.avecoins.product.id_example", left, this.panelTop + 114);
      this.example(graphics, "gui.avecoins.product.name_example", right, this.panelTop + 114);
      this.example(graphics, "gui.avecoins.product.item_example", left, this.panelTop + 164);
      this.example(graphics, "gui.avecoins.product.category_example", right, this.panelTop + 164);
      this.example(graphics, "gui.avecoins.product.count_example", right + 155, this.panelTop + 164);
      // The stock example is drawn at a smaller scale than the other examples, as is the
      // selling-price hint below.
      this.drawScaledText(graphics, Component.translatable("gui.avecoins.product.stock_example"), right + 225, this.panelTop + 164, 0.65F, GuiTheme.MUTED);
      this.divider(graphics, this.panelTop + 188, 24);
      this.label(graphics, "◉", "gui.avecoins.product.currency", paymentLeft, this.panelTop + 205);
      this.label(graphics, "¤", "gui.avecoins.product.price", priceLeft, this.panelTop + 205);
      this.label(graphics, "%", "gui.avecoins.product.discount_percent", discountLeft, this.panelTop + 205);
      // Draws a one-pixel vertical rule that separates the buying columns from the selling
      // columns.
      graphics.fill(this.panelLeft + 510, this.panelTop + 203, this.panelLeft + 511, this.panelTop + 249, GuiTheme.DIVIDER);
      this.label(graphics, "¤", "gui.avecoins.product.selling_price", sellingLeft, this.panelTop + 205);
      this.label(graphics, "↔", "gui.avecoins.product.allow_selling", allowSellingLeft, this.panelTop + 205);
      this.example(graphics, "gui.avecoins.product.currency_example", paymentLeft, this.panelTop + 240);
      this.drawScaledText(graphics, Component.translatable("gui.avecoins.product.price_example"), priceLeft, this.panelTop + 240, 0.7F, GuiTheme.MUTED);
      this.drawScaledText(graphics, Component.translatable("gui.avecoins.product.discount_optional"), discountLeft, this.panelTop + 240, 0.7F, GuiTheme.MUTED);
      this.drawScaledText(graphics, Component.translatable("gui.avecoins.product.selling_price_optional"), sellingLeft, this.panelTop + 240, 0.65F, GuiTheme.MUTED);
      this.divider(graphics, this.panelTop + 264, 24);
      this.label(graphics, "✓", "gui.avecoins.product.status", left, this.panelTop + 284);
      this.drawSectionTitle(graphics, Component.translatable("gui.avecoins.product.preview"), this.panelTop + 278);
      ProductCardButton.renderPreview(graphics, Math.round(this.panelLeft + this.panelWidth / 2.0F - 55.1F), this.panelTop + 294, 190, this.previewProduct(), 0.58F);
      // The footer box appears only while a validation message is set.
      if (!this.validationKey.isBlank()) {
         this.renderFooterBox(graphics, Component.translatable(this.validationKey), GuiTheme.DANGER, GuiTheme.TEXT);
      }

      // The dropdowns are drawn last so their open lists appear on top of the labels and fields.
      this.itemAutocomplete.render(graphics, mouseX, mouseY);
      this.currencyAutocomplete.render(graphics, mouseX, mouseY);
      this.categoryAutocomplete.render(graphics, mouseX, mouseY);
   }

   private String selectedCategoryDescription() {
      // Returns the selected category's description, its name when the description is blank, or ""
      // when the id matches no category.
      return this.snapshot.categories.stream().filter((category) -> category.id.equals(this.selectedCategoryId)).map((category) -> category.description != null && !category.description.isBlank() ? category.description : category.name).findFirst().orElse("");
   }

   /**
    * Builds the product from the current field text with fallbacks, so half-typed or invalid input
    * still renders a preview. Captured item data is used only while the item box still equals the
    * captured id.
    */
   private ShopData.Product previewProduct() {
      ShopData.Product preview = new ShopData.Product();
      preview.name = this.nameBox.getValue().isBlank() ? Component.translatable("gui.avecoins.product.unnamed").getString() : this.nameBox.getValue();
      preview.itemId = this.itemBox.getValue();
      preview.itemData = this.itemBox.getValue().equals(this.capturedItemId) ? this.capturedItemData : "";
      preview.currencyId = this.currencyBox.getValue();
      preview.itemCount = this.parsed(this.itemCountBox, 1);
      preview.price = this.parsed(this.priceBox, 1);
      preview.discountPrice = this.discountedPrice(preview.price);
      preview.stock = this.parsed(this.stockBox, -1);
      preview.enabled = this.enabled;
      preview.sellEnabled = this.sellEnabled;
      // A blank or missing selling-price box shows as no selling price; text that is not a number
      // shows as 1.
      preview.sellingPrice = this.sellingPriceBox != null && !this.sellingPriceBox.getValue().isBlank() ? this.parsed(this.sellingPriceBox, 1) : null;
      return preview;
   }

   /**
    * Returns the fallback for any text that is not an int, including empty text and values outside
    * the int range.
    */
   private int parsed(EditBox box, int fallback) {
      try {
         return Integer.parseInt(box.getValue());
      } catch (NumberFormatException ignored) {
         return fallback;
      }
   }

   /**
    * Example: a price of 7 at 30% gives 7 * 70 / 100 = 4.9, which rounds to 5. A price of 2 at 5%
    * rounds to 2, which is not below the price, so the result is null. The long cast keeps price *
    * (100 - percent) from overflowing for prices up to 1000000000. Prices of 1 or less never get a
    * discount.
    */
   private Integer discountedPrice(int price) {
      if (this.discountPercent != 0 && price > 1) {
         int value = Math.max(1, Math.round((long)price * (100 - this.discountPercent) / 100.0F));
         return value < price ? value : null;
      } else {
         return null;
      }
   }

   private void example(GuiGraphicsExtractor graphics, String key, int x, int y) {
      // Example hints are drawn muted at 0.8 scale.
      this.drawScaledText(graphics, Component.translatable(key), x, y, 0.8F, GuiTheme.MUTED);
   }

   private void label(GuiGraphicsExtractor graphics, String icon, String key, int x, int y) {
      // The status row shows a help text instead of a label
      if (key.equals("gui.avecoins.product.status")) {
         // This branch ignores the icon and the x and y arguments, and draws wrapped text at a
         // fixed spot beside the status button.
         this.drawCenteredScaledWrappedAt(graphics, Component.translatable("gui.avecoins.product.status_help"), this.panelLeft + 195, this.panelTop + 290, 180, 0.8F, GuiTheme.MUTED);
      } else {
         // Labels are drawn bold as the icon, a space and the translated text.
         graphics.text(this.font, Component.literal(icon + " ").append(Component.translatable(key)).withStyle(ChatFormatting.BOLD), x, y, GuiTheme.TEXT);
      }
   }
}
