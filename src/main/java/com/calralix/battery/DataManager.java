/*
 * Holds one process-wide settings record for a connected device (address, model name, hardware and
 * firmware versions, connection and popup flags, board and OEM values) and stores it in a private
 * app file with Java serialization. getInstance(Context) builds the single instance on first use,
 * first trying to read the saved file and falling back to a fresh object. getInstance() with no
 * context only returns what is already held, so it gives null until the context form has run once.
 * Changes reach disk only when saveIntanceData is called. VERSION_INFO is a four-part dotted
 * version with parsing, ordering and formatting, and FW_INFO pairs a firmware name with one.
 */
package com.calralix.battery;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class DataManager implements Serializable {
  /**
   * A fixed ID keeps setting.dat readable across builds while the fields stay compatible. If it
   * changed, reading an old file would throw, loadInstanceData would return null and getInstance
   * would start from a blank instance.
   */
  private static final long serialVersionUID = 9090342663391798948L;
  /**
   * 싱글톤
   */
  private static volatile DataManager uniqueInstance = null;
  /**
   * 저장될 filename
   */
  private static final String INSTANCE_SAVE_DATA_FILENAME = "setting.dat";
  private static final String CLASS_NAME = "DataManager.class";
  /**
   * 장치의 맥주소
   */
  private String address;
  /**
   * hw 버전정보
   */
  private VERSION_INFO versionInfo;


  private String modelName;

  private FW_INFO fw_info;

  /**
   * 연결한적이 있는지 여부
   */
  private boolean isConnectedBefore;
  /**
   * These initializers run only when the constructor is used. Deserializing a saved DataManager
   * skips them, because its first non-serializable superclass is Object, so loaded values come
   * entirely from the file.
   */
  private boolean ShowUpdatePopup = true;

  private VERSION_INFO BlockVersion;
  private int bluetooth_able = 0x01;

  /**
   * On a new object both fields are still null here, so both versions start at 0.0.0.0. modelName,
   * address and fw_info stay null until reset() or a setter fills them.
   */
  public DataManager() {
    if (versionInfo == null) {
      versionInfo = new VERSION_INFO(0, 0, 0, 0);
    }
    if (BlockVersion == null) {
      BlockVersion = new VERSION_INFO(0, 0, 0, 0);
    }
  }


  /**
   * The first check skips the lock once the instance exists. Inside the lock, a load that returns
   * null (no file, an empty file or a read error) leads to a new default instance. That default is
   * not written to disk here.
   */
  public static DataManager getInstance(Context context) {
    if (uniqueInstance == null) {
      synchronized (DataManager.class) {
        if (uniqueInstance == null) {
          uniqueInstance = loadInstanceData(context);
        }
        if (uniqueInstance == null) {
          uniqueInstance = new DataManager();
        }
      }
    }
    return uniqueInstance;
  }

  /**
   * Returns null if getInstance(Context) has not yet been called in this process.
   */
  public static DataManager getInstance() {
    return uniqueInstance;
  }

  /**
   * Serializes the whole object, including nested VERSION_INFO and FW_INFO objects, which is why
   * they implement Serializable too. MODE_PRIVATE replaces any earlier setting.dat. An IOException
   * is only printed, so the caller cannot tell that saving failed.
   */
  public void saveIntanceData(Context context) {//파일로 데이터 저장
    try {
      FileOutputStream fos = context.openFileOutput(
        INSTANCE_SAVE_DATA_FILENAME, Context.MODE_PRIVATE);

      BufferedOutputStream bos = new BufferedOutputStream(fos);
      ObjectOutputStream oos = new ObjectOutputStream(bos);
      oos.writeObject(this);
      // Closing the object stream first flushes its buffered bytes through bos into fos before the
      // outer streams close.
      oos.close();
      bos.close();
      fos.close();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * Returns null when the file does not exist (openFileInput throws and the exception is caught),
   * when it is empty, or when its contents cannot be read back as a DataManager.
   */
  private static DataManager loadInstanceData(Context context) {//파일 데이터 로드
    DataManager tempInstance = null;
    try {
      FileInputStream fis = context.openFileInput(
        INSTANCE_SAVE_DATA_FILENAME);
      BufferedInputStream bis = new BufferedInputStream(fis);
      // 된다면 파일에 값 존재
      if (bis.available() > 0) {
        ObjectInputStream ois = new ObjectInputStream(bis);
        tempInstance = (DataManager) ois.readObject();
        ois.close();
      }
      bis.close();
      fis.close();
    } catch (Exception e) {
      e.printStackTrace();
    }
    return tempInstance;
  }

  public boolean isShowUpdatePopup() {
    return ShowUpdatePopup;
  }

  public void setShowUpdatePopup(boolean showUpdatePopup) {
    ShowUpdatePopup = showUpdatePopup;
  }

  public VERSION_INFO getBlockVersion() {
    return BlockVersion;
  }

  public void setBlockVersion(VERSION_INFO blockVersion) {
    BlockVersion = blockVersion;
  }

  /**
   * Returns device-related fields to their defaults and sets bluetooth_able to 0x01. fw_info
   * shares the same versionInfo object, so changing the version's parts through its setters
   * changes both. ShowUpdatePopup, ProductCode and the OEM fields are left as they are.
   */
  public void reset() {
    versionInfo = new VERSION_INFO(0, 0, 0, 0);
    BlockVersion = new VERSION_INFO(0, 0, 0, 0);
    modelName = "";
    address = "";
    fw_info = new FW_INFO("", versionInfo);
    isConnectedBefore = false;
    board_id = 0;
    bluetooth_able = 0x01;
  }

  /**
   * Same as reset() except that bluetooth_able becomes 0x00.
   */
  public void reset_iroad() {
    versionInfo = new VERSION_INFO(0, 0, 0, 0);
    BlockVersion = new VERSION_INFO(0, 0, 0, 0);
    modelName = "";
    address = "";
    fw_info = new FW_INFO("", versionInfo);
    isConnectedBefore = false;
    board_id = 0;
    bluetooth_able = 0x00;
  }

  public int getBluetooth_able() {
    return bluetooth_able;
  }

  public void setBluetooth_able(int bluetooth_able) {
    this.bluetooth_able = bluetooth_able;
  }

  /**
   * Declared here rather than with the other fields, but it is serialized and reset like them.
   */
  private int board_id;

  public int getBoard_id() {
    return board_id;
  }

  public void setBoard_id(int board_id) {
    this.board_id = board_id;
  }

  public String getModelName() {
    return modelName;
  }

  public void setModelName(String modelName) {
    this.modelName = modelName;
  }

  public String getAddress() {
    return address;
  }

  public void setAddress(String address) {
    this.address = address;
  }

  public VERSION_INFO getVersionInfo() {
    return versionInfo;
  }

  public void setVersionInfo(VERSION_INFO versionInfo) {
    this.versionInfo = versionInfo;
  }

  public FW_INFO getFw_info() {
    return fw_info;
  }

  public void setFw_info(FW_INFO fw_info) {
    this.fw_info = fw_info;
  }

  public boolean isConnectedBefore() {
    return isConnectedBefore;
  }

  public void setConnectedBefore(boolean isConnectedBefore) {
    this.isConnectedBefore = isConnectedBefore;
  }

  /**
   * None of reset() or reset_iroad() touches these three fields, so they keep their values across
   * a reset.
   */
  private String ProductCode;
  private int OEM_ID;
  private String OEM_FilePath;

  public void setProductCode(String tProductCode) {
    ProductCode = tProductCode;
  }

  public String getProductCode() {
    return ProductCode;
  }

  public void setOemID(int Oem_id) {
    OEM_ID = Oem_id;
  }

  public int getOemID() {
    return OEM_ID;
  }

  public void setOemFilePath(String OemFilePath) {
    OEM_FilePath = OemFilePath;
  }

  public String getOemFilePath() {
    return OEM_FilePath;
  }

  /**
   * 블록 스마트폰 버전 정보
   */
  public final static class VERSION_INFO implements Serializable {
    /**
     * The four parts are compared in the order major, minor, patch, ext by compare() and
     * greater().
     */
    private int major;

    private int minor;
    private int patch;
    private int ext;

    public VERSION_INFO(int major, int minor, int patch, int ext) {
      super();
      this.major = major;
      this.minor = minor;
      this.patch = patch;
      this.ext = ext;
    }

    public VERSION_INFO(String ver) {
      if (ver == null) {
        this.major = 0;
        this.minor = 0;
        this.patch = 0;
        this.ext = 0;
      } else {
        int oldIndex = 0;
        int nextIndex = 0;
        try {

          nextIndex = ver.indexOf('.');
          this.setMajor(Integer.parseInt(ver.substring(oldIndex, nextIndex)));

          oldIndex = nextIndex + 1;
          nextIndex = ver.indexOf('.', oldIndex);
          this.setMinor(Integer.parseInt(ver.substring(oldIndex, nextIndex)));

          oldIndex = nextIndex + 1;
          nextIndex = ver.indexOf('.', oldIndex);
          this.setPatch(Integer.parseInt(ver.substring(oldIndex, nextIndex)));

          oldIndex = nextIndex + 1;
          this.setExt(Integer.parseInt(ver.substring(oldIndex)));
        } catch (Exception e) {
          e.printStackTrace();
          this.major = 0;
          this.minor = 0;
          this.patch = 0;
          this.ext = 0;
        }
      }
    }

    /**
     * 어떤 비교 대상의 버전 비교.
     *
     * @param other 비교 대상의 버전 객체
     * @return 비교 대상의 버전이 기존 버전보다 같거나 더 최신이면 true 아니면 false
     */
    public boolean compare(VERSION_INFO other) {
      boolean ret = false;
      ret = (this.getMajor() <= other.getMajor());
      ret = ret
                      && ((this.getMajor() < other.getMajor()) || (this.getMinor() <= other
                                                                                              .getMinor()));
      ret = ret
                      && ((this.getMajor() < other.getMajor())
                              || (this.getMinor() < other.getMinor()) || (this
                                                                                          .getPatch() <= other.getPatch()));
      ret = ret
                      && ((this.getMajor() < other.getMajor())
                              || (this.getMinor() < other.getMinor())
                              || (this.getPatch() < other.getPatch()) || (this.getExt() <= other
                                                                                                 .getExt()));
      return ret;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o)
        return true;
      if (o == null || getClass() != o.getClass())
        return false;

      VERSION_INFO that = (VERSION_INFO) o;

      if (major != that.major)
        return false;
      if (minor != that.minor)
        return false;
      if (patch != that.patch)
        return false;
      return ext == that.ext;

    }

    public boolean greater(Object o) {
      if (this == o)
        return false;
      if (o == null || getClass() != o.getClass())
        return false;

      VERSION_INFO that = (VERSION_INFO) o;

      if (major != that.major)
        return major < that.major;
      else if (minor != that.minor)
        return minor < that.minor;
      else if (patch != that.patch)
        return patch < that.patch;
      else
        return ext < that.ext;

    }

    /**
     * Combines the same four parts that equals() compares, so equal versions always hash alike.
     */
    @Override
    public int hashCode() {
      int result = major;
      result = 31 * result + minor;
      result = 31 * result + patch;
      result = 31 * result + ext;
      return result;
    }

    public int getMajor() {
      return major;
    }

    public void setMajor(int major) {
      this.major = major;
    }

    public int getMinor() {
      return minor;
    }

    public void setMinor(int minor) {
      this.minor = minor;
    }

    public int getPatch() {
      return patch;
    }

    public void setPatch(int patch) {
      this.patch = patch;
    }

    public int getExt() {
      return ext;
    }

    public void setExt(int ext) {
      this.ext = ext;
    }

    @Override
    public String toString() {
      return String.format(
        "%d.%d.%d.%d",
        major,
        minor,
        patch,
        ext
      );
    }
  }

  /**
   * Stores the version reference it is given. After reset() this is the same object as
   * DataManager's versionInfo.
   */
  public final static class FW_INFO implements Serializable {
    private String fwName;
    private VERSION_INFO version;

    public FW_INFO(String fwName, VERSION_INFO version) {
      super();
      this.fwName = fwName;
      this.version = version;
    }

    public VERSION_INFO getVersion() {
      return version;
    }

    public void setVersion(VERSION_INFO version) {
      this.version = version;
    }

    public String getFwName() {
      return fwName;
    }

    public void setFwName(String fwName) {
      this.fwName = fwName;
    }
  }
}
