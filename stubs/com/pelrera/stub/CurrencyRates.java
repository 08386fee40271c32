/*
 * Stand-in routes of the union's money settings, part of StandInServer (not the real server):
 * the exchange rates per USD with their version, the game commission, the "candado" budget, and
 * the lobby's balances in the display currency the user chose. State in memory; only the union's
 * owner (the owner of the stand-in's own club) reads or changes the settings.
 */
package com.pelrera.stub;

import org.json.JSONObject;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;

final class CurrencyRates {
  private final StandInServer server;
  /** Per USD, as canonical decimal text; MN counts chips. */
  private final JSONObject rates = new JSONObject(Map.of("USD", "1", "MN", "100", "EUR", "0.92",
      "RUB", "90", "BRL", "5"));
  private long version;
  /** Each applied rate request by its requestId: the body sent and the receipt given. */
  private final Map<String, JSONObject[]> applied = new HashMap<>();
  private BigDecimal commission = new BigDecimal("5");
  private long budget, budgetVersion;

  CurrencyRates(StandInServer server) {
    this.server = server;
    server.route("GET /api/union/network/currency-rates", call -> snapshot(owner(call)));
    server.route("POST /api/union/network/currency-rates", call -> saveRate(owner(call)));
    server.route("GET /api/game/admin/settings", call -> settings(owner(call)));
    server.route("POST /api/game/admin/settings", call -> {
      Object percent = owner(call).body.opt("percent");
      BigDecimal value = percent instanceof Number ? new BigDecimal(percent.toString()) : null;
      if (value == null || value.signum() < 0 || value.compareTo(BigDecimal.valueOf(100)) > 0
          || value.stripTrailingZeros().scale() > 2) {
        throw new StandInServer.Refusal(400, "COMMISSION_INVALID",
            "El porcentaje va de 0 a 100, con dos decimales como máximo.");
      }
      commission = value.stripTrailingZeros();
      return settings(call);
    });
    server.route("GET /api/union/network/candado-budget", call -> budget(owner(call)));
    server.route("POST /api/union/network/candado-budget", call -> {
      JSONObject body = owner(call).body;
      long amount = body.optLong("amount", -1);
      if (amount < 0 || !(body.opt("amount") instanceof Integer || body.opt("amount") instanceof Long)) {
        throw new StandInServer.Refusal(400, "CANDADO_BUDGET_INVALID", "Escribe una cantidad entera de fichas.");
      }
      if (body.optLong("expectedVersion", -1) != budgetVersion) {
        throw new StandInServer.Refusal(409, "CANDADO_BUDGET_CONFLICT", "El presupuesto cambió. Revisa el vigente.");
      }
      budget = amount;
      budgetVersion++;
      return budget(call);
    });
    server.route("GET /api/native/balances", this::balances);
  }

  /** The game commission percent: the club's fee on each pot. */
  BigDecimal commission() {
    return commission;
  }

  /** Lets only the owner on: gives the call back, or refuses it. */
  private StandInServer.Call owner(StandInServer.Call call) throws StandInServer.Refusal {
    if (!"owner".equals(call.user.optString("role")) || !server.clubId().equals(call.user.optString("clubId"))) {
      throw new StandInServer.Refusal(403, "FORBIDDEN", "Solo el dueño de la unión puede hacerlo.");
    }
    return call;
  }

  private JSONObject snapshot(StandInServer.Call call) throws Exception {
    return new JSONObject().put("fxVersion", 2).put("version", version)
        .put("rates", new JSONObject(rates.toString()));
  }

  private JSONObject saveRate(StandInServer.Call call) throws Exception {
    JSONObject body = call.body;
    String requestId = body.optString("requestId");
    JSONObject[] earlier = applied.get(requestId);
    if (earlier != null) {
      // The same request again (its answer was lost): answer with its receipt, apply nothing.
      if (!terms(earlier[0]).equals(terms(body))) {
        throw new StandInServer.Refusal(409, "CURRENCY_RATE_REQUEST_REUSED", "Esa solicitud ya se usó con otros datos.");
      }
      return snapshot(call).put("receipt", earlier[1]);
    }
    String code = body.optString("code");
    int fxVersion = body.optInt("fxVersion");
    BigDecimal rate = decimal(body.optString("rate"));
    if ("USD".equals(code)) {
      throw new StandInServer.Refusal(400, "CURRENCY_RATE_FIXED", "El dólar vale siempre 1.");
    }
    if (!code.matches("MN|EUR|RUB|BRL") || rate == null || fxVersion != 1 && fxVersion != 2
        || fxVersion == 1 && "MN".equals(code) || requestId.isEmpty()) {
      throw new StandInServer.Refusal(400, "CURRENCY_RATE_INVALID", "Escribe una cantidad decimal mayor que cero.");
    }
    if (body.optLong("expectedVersion", -1) != version) {
      throw new StandInServer.Refusal(409, "CURRENCY_RATE_CONFLICT", "Las tasas cambiaron. Revisa las vigentes.");
    }
    // The old protocol counted chips per 1 unit of the code; the rate kept is per USD.
    if (fxVersion == 1) rate = new BigDecimal(rates.getString("MN")).divide(rate, 8, java.math.RoundingMode.HALF_UP);
    rates.put(code, rate.stripTrailingZeros().toPlainString());
    version++;
    JSONObject receipt = new JSONObject().put("requestId", requestId).put("code", code)
        .put("rate", body.optString("rate")).put("version", version);
    applied.put(requestId, new JSONObject[] {body, receipt});
    return snapshot(call).put("receipt", receipt);
  }

  private JSONObject settings(StandInServer.Call call) throws Exception {
    return new JSONObject().put("settings", new JSONObject().put("percent", commission));
  }

  private JSONObject budget(StandInServer.Call call) throws Exception {
    return new JSONObject().put("budget", new JSONObject().put("amount", budget).put("version", budgetVersion));
  }

  /**
   * The user's chips for playing, and the display rate of the currency asked for: how many units
   * of it one chip is worth, as numerator and denominator. A code with no rate shows chips.
   */
  private JSONObject balances(StandInServer.Call call) throws Exception {
    String code = call.query.getOrDefault("currency", "MN");
    BigInteger numerator = BigInteger.ONE, denominator = BigInteger.ONE;
    if (!rates.has(code)) code = "MN";
    if (!"MN".equals(code)) {
      // One chip is rate(code) / rate(MN) units of the code.
      BigDecimal units = new BigDecimal(rates.getString(code)), chips = new BigDecimal(rates.getString("MN"));
      numerator = units.unscaledValue().multiply(BigInteger.TEN.pow(chips.scale()));
      denominator = chips.unscaledValue().multiply(BigInteger.TEN.pow(units.scale()));
      BigInteger common = numerator.gcd(denominator);
      numerator = numerator.divide(common);
      denominator = denominator.divide(common);
    }
    call.user.put("displayCurrency", code);
    String id = call.user.getString("id");
    return new JSONObject().put("clubId", server.clubId()).put("game", call.query.getOrDefault("game", ""))
        .put("play", server.wallet(id))
        .put("rate", new JSONObject().put("code", code).put("numerator", numerator.toString())
            .put("denominator", denominator.toString()).put("moneyVersion", 1));
  }

  private static String terms(JSONObject request) {
    return request.optString("fxVersion") + ":" + request.optString("code") + ":"
        + request.optString("rate") + ":" + request.optString("expectedVersion");
  }

  private static BigDecimal decimal(String text) {
    return text.matches("[0-9]{1,30}(\\.[0-9]{1,30})?") && new BigDecimal(text).signum() > 0
        ? new BigDecimal(text) : null;
  }
}
